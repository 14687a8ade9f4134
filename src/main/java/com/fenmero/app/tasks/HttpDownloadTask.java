package com.fenmero.app.tasks;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Runs one or more HTTP requests off the UI thread and reports progress and the outcome to an
 * optional listener. Every request in one execution fills the same Result object.
 */
public final class HttpDownloadTask
        extends AsyncTask<HttpDownloadTask.Params, HttpDownloadTask.Progress, HttpDownloadTask.Result>
{
	private static final String LOG_TAG = "Fenmero_" + HttpDownloadTask.class.getSimpleName();


	public enum ResultStatus
	{
		/** Successfully completed. */
		SUCCESS,

		/** A connect or a read timeout occurred.  */
		TIMEOUT,

		/** An i/o error occurred. */
		IO_ERROR,

		/** A file could not be found to be saved. */
		FILE_NOT_FOUND,

		/** A security error was detected.
		 *  Some permission is lacking to access the specified file. */
		SECURITY_ERROR,

		/** Application specified an invalid URL. */
		INVALID_URL,

		/** Application specified an invalid parameter. */
		INVALID_PARAMETER,

		/** The process was canceled by callers. */
		CANCELLED,
	}


	/** Task result. */
	public final class Result
	{
		/** ResultStatus.SUCCESS if successfully completed. */
		public ResultStatus status;

		/** HTTP status code. */
		public int httpStatus;

		/** Entity body data.
		    null if Params.saveFile is specified.
		    null if the load did not succeed.
		    null if the server returns a non-successful HTTP status code. */
		public byte[] bodyBytes;

		/** File which downloaded data was written to. */
		public File saveFile;

		/** Length of the entity body data, taken from the header
		    field Content-Length. -1 if the length is unknown. */
		public int contentLength;

		/** Media type of the entity body data. */
		public String contentType;

		/** Entity body data of the server error response.
		    null if the load succeeded.
		    null if the server returns a successful HTTP status code. */
		public String errorResponse;

		/**
		 * Store any options added by callers.
		 */
		public Object options;
	}


	/** Progress data of the process. */
	public final class Progress
	{
		/** HTTP status code. */
		public int httpStatus;

		/** Media type of the entity body data. */
		public String contentType;

		/** Length of the entity body data. This value can be -1 if
		    the server did not send the header field Content-Length. */
		public int contentLength;

		/** Current length of data already read from the server. */
		public int currentLength;

		/** options for caller use */
		public Object options;
	}


	/** Task parameters. */
	public final class Params
	{
		/** URL to connect. */
		public URL url;

		/** HTTP method to use. */
		public String httpMethod;

		/** File to write the downloaded data to. */
		public File saveFile;

		/** HTTP headers to send to the server. */
		public Map<String, String> requestHeaders = null;

		/** Entity body data to be sent to the server. */
		public byte[] requestBody = null;

		/** The number of milliseconds to wait for the connection to be made when
		    connecting to the server.  Use zero to indefinitely
		    wait for the connection to be established. */
		public int connectTimeout = 0;

		/** The number of milliseconds to wait for data to be received after
		    the connection was established.  Use zero to indefinitely
		    wait for data to be received. */
		public int readTimeout = 0;

		/**
		 * Store any options added by callers.
		 */
		public Object options;
	}


	public interface Listener
	{
		void onCancelled(HttpDownloadTask task, Result result);
		void onProgressUpdate(HttpDownloadTask task, Progress... values);
		void onPostExecute(HttpDownloadTask task, Result result);
		void onPreExecute(HttpDownloadTask task);
	}

	private WeakReference<Listener> listenerRef;

 	/**
 	 * Returns null when no URL is given or the URL does not open an HTTP connection. The status is
 	 * set only when opening the connection throws, so a non-HTTP URL leaves it unset.
 	 */
 	private HttpURLConnection createConnection(Params params, Result result)
	{
		if (null == params.url) {
			return null;
		}

		HttpURLConnection connection = null;

		try {
			URLConnection conn = params.url.openConnection();
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection)conn;
				httpConnection.setRequestMethod(params.httpMethod);
				connection = httpConnection;
			}
		} catch (MalformedURLException | ProtocolException e) {
			result.status = ResultStatus.INVALID_URL;
		} catch (IOException e) {
			result.status = ResultStatus.IO_ERROR;
		}

		if (null != connection) {
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// Negative timeouts leave the connection's default in place. Zero means wait
			// indefinitely.
			if (0 <= params.connectTimeout) {
				connection.setConnectTimeout(params.connectTimeout);
			}
			if (0 <= params.readTimeout) {
				connection.setReadTimeout(params.readTimeout);
			}
			if (null != params.requestHeaders) {
				for (Map.Entry<String, String> entry : params.requestHeaders.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			// A body is sent only for POST and PUT. Fixed-length streaming sends Content-Length up
			// front and streams the body without HttpURLConnection buffering it all in memory.
			boolean hasBody = ("POST".equals(params.httpMethod)) || ("PUT".equals(params.httpMethod));
			if (hasBody && null != params.requestBody) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(params.requestBody.length);
			}
		}

		return connection;
	}

	/**
	 * Returns true when there is nothing to send, so the caller can go on to read the response.
	 */
	private boolean writeRequestBody(HttpURLConnection connection, Params params, Result result)
	{
		boolean dataSent = false;

		if (connection.getDoOutput() && null != params.requestBody) {

			OutputStream os = null;

			try {
				os = connection.getOutputStream();
				os.write(params.requestBody);
				os.flush();
				dataSent = true;
			} catch (SocketTimeoutException e) {
				// The timeout limit is reached.
				result.status = ResultStatus.TIMEOUT;
			} catch (IOException e) {
				result.status = ResultStatus.IO_ERROR;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						;
					}
				}
			}

		} else {
			dataSent = true;
		}

		return dataSent;
	}

	/**
	 * getResponseCode sends the request if it has not been sent yet. Timeouts and i/o failures
	 * here stop the whole sequence.
	 */
	private boolean fetchResponseCode(HttpURLConnection connection, Params params, Result result)
	{
		boolean fetched = false;

		try {
			result.httpStatus = connection.getResponseCode();
			fetched = true;
		} catch (SocketTimeoutException e) {
			// The timeout limit is reached.
			result.status = ResultStatus.TIMEOUT;
		} catch (IOException e) {
			result.status = ResultStatus.IO_ERROR;
		}

		return fetched;
	}

	/**
	 * Writes the body to params.saveFile when one is given, otherwise into memory. Returns true
	 * only when the body was read completely and the task was not cancelled.
	 */
	private boolean readResponseBody(HttpURLConnection connection, Params params, Result result)
	{
		if (!connection.getDoInput()) {
			return true;
		}

		int contentLength = connection.getContentLength();
		String contentType = connection.getContentType();

		OutputStream os = null;

		if (params.saveFile != null) {
			try {
				os = new BufferedOutputStream(new FileOutputStream(params.saveFile), 4096);
			} catch (FileNotFoundException e) {
				result.status = ResultStatus.FILE_NOT_FOUND;
			} catch (SecurityException e) {
				result.status = ResultStatus.SECURITY_ERROR;
			}
		} else {
			// Content-Length is -1 when the server omits it. A growable buffer is used then;
			// otherwise the buffer is presized, e.g. to 10000 bytes for Content-Length 10000.
			os = (contentLength > 0) ? new ByteArrayOutputStream(contentLength)
					: new ByteArrayOutputStream();
		}
		if (os == null) {
			return false;
		}

		boolean received = false;
		BufferedInputStream is = null;

		try {
			is = new BufferedInputStream(connection.getInputStream(), 4096);
			int bytesRead;
			byte[] buffer = new byte[4096];
			int totalBytes = 0;

			// Cancellation is checked before each read, so a cancelled download stops after at
			// most one more 4096-byte chunk.
			while (!isCancelled()) {
				bytesRead = is.read(buffer);
				if (0 > bytesRead) {
					break;
				}
				os.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;

				// notify progress
				Progress progress = new Progress();
				progress.httpStatus = result.httpStatus;
				progress.contentLength = contentLength;
				progress.contentType = contentType;
				progress.currentLength = totalBytes;
				progress.options = params.options;
				// One update is published per read, and currentLength is cumulative. For example,
				// reads of 4096, 4096 and 1808 bytes report 4096, 8192 and 10000.
				publishProgress(new Progress[]{progress});
			}
			os.flush();
			received = true;

			if (null != params.saveFile) {
				result.saveFile = params.saveFile;
			} else if (os instanceof ByteArrayOutputStream) {
				result.bodyBytes = ((ByteArrayOutputStream) os).toByteArray();
			}

			// Populate the Result with the value of the HTTP Content-Length
			// response header.
			result.contentLength = contentLength;
			result.contentType = contentType;

			// If isCancelled is true, forcibly indicates CANCELLED.
			if (!isCancelled()) {
				result.status = ResultStatus.SUCCESS;
			} else {
				result.status = ResultStatus.CANCELLED;
				received = false;
			}
		} catch (SocketTimeoutException e) {
			// The timeout limit is reached.
			result.status = ResultStatus.TIMEOUT;
		} catch (IOException e) {
			result.status = ResultStatus.IO_ERROR;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					;
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					;
				}
			}
		}

		return received;
	}


	/**
	 * getErrorStream is null when the server sent no error body. Read failures are ignored and
	 * leave errorResponse null. Bytes are decoded with the platform default charset.
	 */
	private void readErrorResponse(HttpURLConnection connection, Params params, Result result)
	{
		if (!connection.getDoInput()) {
			return;
		}
		String errorResponse = null;
		BufferedReader reader = null;
		try {
			InputStream is = connection.getErrorStream();
			if (null != is) {
				StringBuilder stringBuilder = new StringBuilder();
				reader = new BufferedReader(new InputStreamReader(is));
				for (String line; (line = reader.readLine()) != null; ) {
					stringBuilder.append(line).append(System.lineSeparator());
				}
				errorResponse = stringBuilder.toString();
			}
		} catch (SocketTimeoutException e) {
			// The timeout limit is reached.
		} catch (IOException e) {
			;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					;
				}
			}
		}

		result.errorResponse = errorResponse;
	}


	/**
	 * The steps run in order: send the body, fetch the status code, read the body, then read the
	 * error stream. A failing step skips the later ones. The connection is always disconnected
	 * once it has been created.
	 */
	private boolean executeRequest(Params params, Result result)
	{
		if (null == params.url || null == params.httpMethod) {
			result.status = ResultStatus.INVALID_PARAMETER;
			return false;
		}

		HttpURLConnection connection = createConnection(params, result);
		if (null != connection) {
			if (writeRequestBody(connection, params, result)
					&& fetchResponseCode(connection, params, result)) {
				readResponseBody(connection, params, result);
				readErrorResponse(connection, params, result);
			}
			connection.disconnect();
		}

		// Success depends only on readResponseBody having set SUCCESS. A non-HTTP URL leaves the
		// status null, so this returns false.
		return (ResultStatus.SUCCESS == result.status);
	}


	/**
	 * All params share one Result, and processing stops at the first request that does not
	 * succeed. Fields set by an earlier request stay unless a later request overwrites them.
	 */
	@Override
	protected Result doInBackground(Params... paramsArray)
	{
		Result result = new Result();
		for (Params params : paramsArray) {
			result.options = params.options;
			if (!executeRequest(params, result)) {
				break;
			}
		}

		return result;
	}


	//  Sets the listener
	public void setListener(Listener notifiable)
	{
		// A weak reference keeps the task from holding the listener alive. Once the listener is
		// collected, its callbacks are silently skipped.
		if (null != notifiable) {
			this.listenerRef = new WeakReference<>(notifiable);
		} else {
			this.listenerRef = null;
		}
	}

	/**
	 * AsyncTask calls these callbacks on the UI thread. Each one forwards to the listener only
	 * when it is still reachable.
	 */
	@Override
	protected void onCancelled(Result result)
	{
		if (null == this.listenerRef) {
			return;
		}
		final Listener notifiable = this.listenerRef.get();
		if (null == notifiable) {
			return;
		}
		notifiable.onCancelled(this, result);
	}

	@Override
	protected void onProgressUpdate(Progress... values)
	{
		if (null == this.listenerRef) {
			return;
		}
		final Listener notifiable = this.listenerRef.get();
		if (null == notifiable) {
			return;
		}
		notifiable.onProgressUpdate(this, values);
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if (null == this.listenerRef) {
			return;
		}
		final Listener notifiable = this.listenerRef.get();
		if (null == notifiable) {
			return;
		}
		notifiable.onPostExecute(this, result);
	}

	@Override
	protected void onPreExecute()
	{
		if (null == this.listenerRef) {
			return;
		}
		final Listener notifiable = this.listenerRef.get();
		if (null == notifiable) {
			return;
		}
		notifiable.onPreExecute(this);
	}
}
