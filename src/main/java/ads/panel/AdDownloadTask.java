/*
 * Downloads a video from one URL on a background thread into a temporary .mp4 file in the app's
 * cache directory, then hands an open FileInputStream for that file to a DownloadListener on the
 * main thread. doInBackground delegates to download, which converts the URL with UrlCompat, opens
 * it through openConnection and copies the body in 4096-byte chunks. onPostExecute then delegates
 * to onDownloaded, which reports success or failure. A non-200 response, any exception, or
 * cancellation during the copy yields null, which reaches the listener as onDownloadFailed.
 * Protocol strings, the timeout and the log messages are all looked up by resource name in the
 * app's own package at run time.
 */
package ads.panel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ads.util.PolyLogger;

/**
 * The task takes URL strings as parameters, of which only the first is read, and produces an open
 * stream, or null on failure.
 */
public class AdDownloadTask extends AsyncTask<String, Void, FileInputStream> {
    private Context context;
    /**
     * May be null, in which case onDownloaded drops the result without logging.
     */
    private DownloadListener listener;

    public AdDownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The connection type depends on the API level and the scheme. On API levels below 21, an
     * https URL gets a socket factory from an SSLContext built with the protocol and provider
     * named in string resources. Every other case uses the default connection. Https detection
     * uses String.equals against the protocol_https resource, so it is case-sensitive and depends
     * on that resource matching the URL's scheme text exactly.
     */
    private HttpURLConnection openConnection(String rawUrl)
        throws IOException, KeyManagementException, NoSuchAlgorithmException, NoSuchProviderException {
        // Android 5 (API21) 未満のhttpsでは、リソースで指定したプロトコルとプロバイダのSSLContextで接続する
        boolean sdkVersionIsOlder = Build.VERSION.SDK_INT < 21;
        URL url = new URL(rawUrl);
        boolean isHttps = context.getString(context.getResources().getIdentifier("protocol_https", "string", context.getPackageName())).equals(url.getProtocol());

        if (sdkVersionIsOlder && isHttps) {
            String protocolTls = context.getString(context.getResources().getIdentifier("protocol_tls", "string", context.getPackageName()));
            String provider = context.getString(context.getResources().getIdentifier("provider", "string", context.getPackageName()));
            // If the named protocol or provider is unavailable, this throws
            // NoSuchAlgorithmException or NoSuchProviderException, which propagate to download's
            // catch and end as a null result.
            SSLContext sslContext = SSLContext.getInstance(protocolTls, provider);

            // 証明書とホスト名はシステム既定の方法で検証する
            sslContext.init(null, null, new SecureRandom());

            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();

            httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            return httpsUrlConnection;
        } else {
            // For a scheme whose connection is not an HttpURLConnection, this cast throws
            // ClassCastException, which download catches and logs.
            return (HttpURLConnection) url.openConnection();
        }
    }

    // URLの動画データをmp4の一時ファイルに保存し、そのファイルを開いて返す
    protected FileInputStream download(String... urls) {
        // These are declared outside the try so that finally can close and disconnect them on
        // every path, including the early returns.
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream output = null;

        try {
            // Only urls[0] is used. An empty array throws ArrayIndexOutOfBoundsException, which is
            // caught below and turns into a null result.
            String unicodeStringUrl = UrlCompat.toCompatibleUrl(urls[0]);

            urlConnection = openConnection(unicodeStringUrl);
            int connectionTimeoutId = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
            urlConnection.setConnectTimeout(context.getResources().getInteger(connectionTimeoutId));
            urlConnection.connect();

            // Only exactly 200 counts as success. Any other status, such as 204, 206 or an
            // unfollowed redirect, skips the copy and falls through to return null.
            boolean clientServerUrlSuccess = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;

            if (clientServerUrlSuccess) {
                // createTempFile inserts a unique part between the prefix and the suffix, so
                // concurrent downloads write to different files.
                File file = File.createTempFile("download_ad", ".mp4", context.getCacheDir());
                file.deleteOnExit();
                inputStream = urlConnection.getInputStream();
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                int count;

                while ((count = inputStream.read(data)) != -1) {
                    // Cancellation is checked after each chunk is read. On cancel the method
                    // returns null, and the partly written file stays in the cache directory.
                    if (this.isCancelled()) {
                        inputStream.close();
                        return null;
                    }

                    output.write(data, 0, count);
                }

                // The stream is created before finally closes output. FileOutputStream does not
                // buffer, so every written byte is already in the file when the caller reads it.
                return new FileInputStream(file);
            }
        } catch (Exception e) {
            int errorDownloadDataId = context.getResources().getIdentifier("error_download_data", "string", context.getPackageName());
            // The failure is logged twice: once as the generic resource message and once as the
            // exception's own message, which may be null.
            PolyLogger.logErrorResource(context, errorDownloadDataId);
            PolyLogger.logError(context, e.getMessage());
        } finally {
            // A failure while closing is only logged. It cannot replace the value already chosen
            // for return.
            try {
                if (output != null) {
                    output.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                int errorDownloadDataId = context.getResources().getIdentifier("error_download_data", "string", context.getPackageName());
                PolyLogger.logErrorResource(context, errorDownloadDataId);
                PolyLogger.logError(context, e.getMessage());
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // This is reached after a non-200 response or after any caught exception.
        return null;
    }

    /**
     * Runs on the main thread through onPostExecute. The call to super is AsyncTask's empty
     * onPostExecute.
     */
    protected void onDownloaded(FileInputStream correctlyProcessedMovie) {
        super.onPostExecute(correctlyProcessedMovie);

        if (this.isCancelled()) return;
        if (listener == null) return;

        // Null covers every failure kind alike, so the listener cannot tell a bad status from an
        // exception or a cancellation.
        if (correctlyProcessedMovie == null) {
            listener.onDownloadFailed();
            int errorDownloadDataId = context.getResources().getIdentifier("error_download_data", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, errorDownloadDataId);
        } else {
            // The open stream is passed on as is; nothing in this class closes it afterwards.
            listener.onDownloadComplete(correctlyProcessedMovie);
            int successDownloadDataId = context.getResources().getIdentifier("success_download_data", "string", context.getPackageName());
            PolyLogger.logDebugResource(context, successDownloadDataId);
        }
    }

    public boolean isFinished() {
        // This is true for PENDING as well as FINISHED, so a task that was never executed also
        // reports finished.
        return this.getStatus() != Status.RUNNING;
    }

    @Override
    protected FileInputStream doInBackground(String... urls) {
        return download(urls);
    }

    @Override
    protected void onPostExecute(FileInputStream result) {
        onDownloaded(result);
    }

    /**
     * At most one of the two callbacks runs per task, on the main thread, and only when the task
     * was not cancelled.
     */
    public interface DownloadListener {
        void onDownloadComplete(FileInputStream data);

        void onDownloadFailed();
    }
}
