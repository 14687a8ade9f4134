package com.fenmero.app.tasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmero.app.utilities.FileUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive, either from the app assets or from a file, into a destination directory.
 * Progress is reported per chunk of extracted data.
 */
public class ZipExtractTask extends AsyncTask<ZipExtractTask.Parameter, ZipExtractTask.Progress, ZipExtractTask.Result>
{
	private static final String LOG_TAG = "Fenmero_" + ZipExtractTask.class.getSimpleName();


	public class Parameter
	{
		final String assetName;
		final File zipFile;
		final File extractPath;
		final boolean removeOnCancel;
		final boolean removeOnSuccess;

		/**
		 * Constructor.
		 *
		 * @param assetName       The name of the archive file in the Android assets.
		 * @param zipFile         Full path to the archive file to be extracted.
		 * @param extractPath     Full path of the extract destination directory.
		 * @param removeOnCancel  Whether to remove the extracted files when task is canceled.
		 * @param removeOnSuccess Whether to delete the archive file after extraction.
		 */
		public Parameter(String assetName, File zipFile, File extractPath, boolean removeOnCancel,
						 boolean removeOnSuccess)
		{
			this.assetName = assetName;
			this.zipFile = zipFile;
			this.extractPath = extractPath;
			this.removeOnCancel = removeOnCancel;
			this.removeOnSuccess = removeOnSuccess;
		}
	}


	public class Progress
	{
		/** Entry count of the archive file. */
		public int totalEntryCount;
		/** Index of the extracting entry. */
		public int currentEntry;
		/** Archive file path of the extracting entry. */
		public String archiveFilePath;
		/** Path of the extracting file in the extract destination directory. */
		public File extractingFile;
		/** Size of the archive entry. */
		public long fileLength;
		/** Accumulated size of data extracted from a zip entry. */
		public long extractedLength;
	}


	public class Result
	{
		/** Path of the archive file in the assets.
		 *  null if the archive was not an asset file. */
		public final String zipAssetPath;
		/** Full path of the archive file. */
		public final File zipFile;
		/** Full path of the extract destination directory. */
		public final File extractPath;

		Result(String assetPath, File filePath, File extractPath)
		{
			this.zipAssetPath = assetPath;
			this.zipFile = filePath;
			this.extractPath = extractPath;
		}
	}


	public interface Listener
	{
		/**
		 * Called from {@link ZipExtractTask#onPreExecute()}.
		 *
		 * @param task Calling object.
		 */
		void onPreExecute(ZipExtractTask task);

		/**
		 * Called from {@link ZipExtractTask#onProgressUpdate(Progress...)} for each progress.
		 *
		 * @param task     Calling object.
		 * @param progress The extraction progress.
		 */
		void onProgressUpdate(ZipExtractTask task, Progress progress);

		/**
		 * Called from {@link ZipExtractTask#onCancelled(Result)}.
		 *
		 * @param task   Calling object.
		 * @param result The task result.
		 */
		void onCancelled(ZipExtractTask task, Result result);

		/**
		 * Called from {@link ZipExtractTask#onPostExecute(Result)}.
		 *
		 * @param task   Calling object.
		 * @param result The task result.
		 */
		void onPostExecute(ZipExtractTask task, Result result);

	}


	private WeakReference<Listener> listenerRef;

	/** A Context object set to the constructor. */
	private final WeakReference<Context> contextRef;


	public ZipExtractTask(Context context)
	{
		contextRef = new WeakReference<>(context);
	}


	/**
	 * Returns null when the context has been collected, the archive cannot be opened or read, or
	 * an entry fails to extract. A cancellation that ended extraction early still returns a Result.
	 */
	private Result extractArchive(Parameter param)
	{
		Context context = contextRef.get();
		if (null == context) {
			return null;
		}

		ZipInputStream zis = null;
		boolean extracted = true;

		// extract the asset directly
		if (null != param.assetName) {
			AssetManager mgr = context.getResources().getAssets();
			try {
				zis = new ZipInputStream(mgr.open(param.assetName));
			} catch (IOException ignore) {
			}
			if (null == zis) {
				return null;
			}
			try {
				ZipEntry ze;
				// A ZipInputStream does not know the entry count ahead of time, so the total and
				// the index are reported as -1.
				while (null != (ze = zis.getNextEntry()) && !isCancelled()) {
					// File extract progress.
					final Progress progress = new Progress();
					// Entry count unknown.
					progress.totalEntryCount = -1;
					progress.currentEntry = -1;
					extracted &= extractEntry(ze, zis, param.extractPath, progress);
					zis.closeEntry();
				}
			} catch (IOException ignore) {
				extracted = false;
			} finally {
				if (null != zis) {
					try {
						zis.close();
					} catch (IOException ignore) {
					}
				}
			}
		} else {
			// First, get the number of entries of the zip archive.
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(param.zipFile);
				// ZipFile reads the central directory, so the total entry count and a zero-based
				// index are available for progress.
				int count = zipFile.size();
				int index = 0;
				final Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();
				while (entryEnum.hasMoreElements() && !isCancelled()) {
					ZipEntry entry = entryEnum.nextElement();
					Progress progress = new Progress();
					progress.totalEntryCount = count;
					progress.currentEntry = index;
					InputStream is = zipFile.getInputStream(entry);
					extracted &= extractEntry(entry, is, param.extractPath, progress);
					is.close();
					index += 1;
				}
			} catch (IOException | IllegalStateException | NoSuchElementException ignore) {
				extracted = false;
			} finally {
				if (null != zipFile) {
					try {
						zipFile.close();
					} catch (IOException e) {
						;
					}
				}
			}
		}

		if (!extracted) {
			return null;
		}

		// Delete the archive file if requested.
		if (param.removeOnSuccess) {
			if (null != param.zipFile) {
				param.zipFile.delete();
			}
		}

		return new Result(param.assetName, param.zipFile, param.extractPath);
	}


	/**
	 * Extracts one zip entry.
	 *
	 * @param ze          A ZipEntry object to extract.
	 * @param zis         A InputStream object to read entry.
	 * @param extractPath The extraction destination directory path.
	 * @param progress    The progress object to update.
	 * @return true if files or directories were created successfully, or else false.
	 */
	private boolean extractEntry(ZipEntry ze, InputStream zis, File extractPath,
								 Progress progress)
	{
		// The entry name is resolved against extractPath. Returns false when the entry's
		// directories or file cannot be created, or when writing fails.
		String path = ze.getName();
		File file = new File(extractPath, path);

		// extraction progress
		progress.archiveFilePath = path;
		progress.extractingFile = file;
		progress.fileLength = ze.getSize();

		// Check for path traversal error.
		try {
			String canonicalPath = file.getCanonicalPath();
			String destDirPath = extractPath.getCanonicalPath();
			// The separator is appended so a sibling such as "/data/out2" does not pass as lying
			// inside "/data/out".
			if (!canonicalPath.equals(destDirPath)
					&& !canonicalPath.startsWith(destDirPath + File.separator)) {
				throw new IllegalArgumentException();
			}
		} catch (IOException | IllegalArgumentException e) {
			Log.e(LOG_TAG, "path traversal error: " + file.getPath());
			return false;
		}

		if (ze.isDirectory()) {
			if (!file.exists() && !file.mkdirs()) {
				return false;
			}
			publishProgress(new Progress[]{progress});
		} else {
			// Parent directories are created because an archive may list a file before, or
			// without, the entries for its directories.
			File parent = file.getParentFile();
			if (!parent.exists() && !parent.mkdirs()) {
				return false;
			}
			BufferedOutputStream bos = null;
			try {
				// Only bos is closed here. The entry stream belongs to the caller, which closes
				// the entry or stream after this returns.
				BufferedInputStream bis = new BufferedInputStream(zis);
				bos = new BufferedOutputStream(new FileOutputStream(file));
				byte[] buf = new byte[2048];
				int bytesRead;
				long totalBytes = 0;
				while (-1 != (bytesRead = bis.read(buf))) {
					// Delete the partially extracted file when the task is cancelled.
					if (isCancelled()) {
						file.delete();
						break;
					}
					bos.write(buf, 0, bytesRead);
					totalBytes += bytesRead;
					// extraction progress UI
					progress.extractedLength = totalBytes;
					// The same Progress instance is mutated and republished for every chunk, so a
					// listener that keeps it will see later values.
					publishProgress(new Progress[]{progress});
				}
			} catch (IOException | IllegalStateException ignore) {
				// Exits without throwing if disk full happens.
				return false;
			} finally {
				if (null != bos) {
					try {
						bos.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		return true;
	}


	@Override
	protected Result doInBackground(Parameter... parameters)
	{
		// Parameters are tried in order until one yields a Result. The rest are not extracted.
		Result result = null;
		for (Parameter param : parameters) {
			result = extractArchive(param);
			if (null != result) {
				break;
			}
		}
		// Delete the extracted files of the parameters that request it when the task was canceled.
		if (isCancelled()) {
			// Cleanup covers every parameter that requests removeOnCancel, including ones that
			// were never extracted.
			for (Parameter param : parameters) {
				if (param.removeOnCancel) {
					FileUtility.deleteRecursive(param.extractPath, true);
				}
			}
		}
		return result;
	}


	//  Sets the listener
	public void setListener(final Listener notifiable)
	{
		if (null != notifiable) {
			this.listenerRef = new WeakReference<>(notifiable);
		} else {
			this.listenerRef = null;
		}
	}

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
		// AsyncTask may batch several updates into one call, so each one is forwarded separately.
		for (Progress progress : values) {
			notifiable.onProgressUpdate(this, progress);
		}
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
