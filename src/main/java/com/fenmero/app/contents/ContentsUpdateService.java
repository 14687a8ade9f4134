/*
 * Runs a contents update as three steps that the bound activity starts one after another through
 * ServiceBinder: a version check with AWSAPIInvokeTask, a zip download with HttpDownloadTask and
 * an extraction with ZipExtractTask. A successful check stores its answer in updateInfo, which
 * downloadContents needs, so a download without such a check is cancelled at once. A finished
 * download is decrypted if the answer asks for it, checked to open as a zip and registered through
 * ContentsManager.createContents. Its new contents id is broadcast for the activity to pass to
 * extractContents. Each task field blocks a second start of its step while set.
 */
package com.fenmero.app.contents;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.FenmeroBuildConfig;
import com.fenmero.app.crypto.AES;
import com.fenmero.app.tasks.AWSAPIInvokeTask;
import com.fenmero.app.tasks.HttpDownloadTask;
import com.fenmero.app.tasks.ZipExtractTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

/**
 * Bound service that checks for, downloads and extracts web contents. Every step is reported by
 * local broadcast: INTENT_ACTION_CONTENTS_UPDATE for the check and the download,
 * INTENT_ACTION_CONTENTS_EXTRACT for the extraction.
 */
public final class ContentsUpdateService extends Service
	implements AWSAPIInvokeTask.Listener, HttpDownloadTask.Listener, ZipExtractTask.Listener {

	private static final String logTag = "Fenmero_" + ContentsUpdateService.class.getSimpleName();

	public static final String INTENT_ACTION_CONTENTS_UPDATE = "com.fenmero.intent.action.CONTENTS_UPDATE";
	public static final String INTENT_ACTION_CONTENTS_EXTRACT = "com.fenmero.intent.action.CONTENTS_EXTRACT";

	/**
	 * Extra keys of the broadcasts; the state extras carry the enums' value ints, which receivers
	 * turn back into states with fromValue.
	 */
	public static final String INTENT_INT_EXTRA_CONTENTS_UPDATE_STATE = "CONTENTS_UPDATE_STATE";
	public static final String INTENT_BOOLEAN_EXTRA_FORCE_CONTENTS_UPDATE = "FORCE_CONTENTS_UPDATE";
	public static final String INTENT_BOOLEAN_EXTRA_SILENT_CONTENTS_UPDATE = "SILENT_CONTENTS_UPDATE";
	public static final String INTENT_INT_EXTRA_DOWNLOAD_CURRENT_LENGTH = "DOWNLOAD_CURRENT_LENGTH";
	public static final String INTENT_INT_EXTRA_DOWNLOAD_CONTENT_LENGTH = "DOWNLOAD_CONTENT_LENGTH";
	public static final String INTENT_STRING_EXTRA_CONTENTS_ID = "CONTENTS_ID";
	public static final String INTENT_INT_EXTRA_CONTENTS_EXTRACT_STATE = "CONTENTS_EXTRACT_STATE";
	public static final String INTENT_INT_EXTRA_TOTAL_ENTRY_COUNT = "TOTAL_ENTRY_COUNT";
	public static final String INTENT_INT_EXTRA_CURRENT_ENTRY = "CURRENT_ENTRY";
	public static final String INTENT_LONG_EXTRA_FILE_LENGTH = "FILE_LENGTH";
	public static final String INTENT_LONG_EXTRA_EXTRACTED_LENGTH = "EXTRACTED_LENGTH";

	/**
	 * Sent as CHECK_LATEST_CONTENTS_VERSION, then NEW_CONTENTS_AVAILABLE or NO_CONTENTS_UPDATE;
	 * later DOWNLOADING once per progress value, then DOWNLOAD_FINISHED or DOWNLOAD_CANCELLED.
	 * This class never sends IDLE.
	 */
	public enum ContentsUpdateState {
		IDLE                          (0),
		CHECK_LATEST_CONTENTS_VERSION (1),
		NEW_CONTENTS_AVAILABLE        (2),
		NO_CONTENTS_UPDATE            (3),
		DOWNLOADING                   (4),
		DOWNLOAD_FINISHED             (5),
		DOWNLOAD_CANCELLED            (6);

		public final int value;

		ContentsUpdateState(int value) {
			this.value = value;
		}

		/**
		 * Inverse of value; an int outside 0 to 6, such as 7, throws IllegalArgumentException
		 * rather than returning null.
		 */
		public static ContentsUpdateState fromValue(int value) {
			switch (value) {
				case 0: return IDLE;
				case 1: return CHECK_LATEST_CONTENTS_VERSION;
				case 2: return NEW_CONTENTS_AVAILABLE;
				case 3: return NO_CONTENTS_UPDATE;
				case 4: return DOWNLOADING;
				case 5: return DOWNLOAD_FINISHED;
				case 6: return DOWNLOAD_CANCELLED;
				default:
					throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Sent as BEGIN from onPreExecute, EXTRACTING once per progress, then EXTRACTED or CANCELLED;
	 * IDLE is never sent here.
	 */
	public enum ContentsExtractState {
		IDLE       (0),
		BEGIN      (1),
		EXTRACTING (2),
		EXTRACTED  (3),
		CANCELLED  (4);

		public final int value;

		ContentsExtractState(int value) {
			this.value = value;
		}

		public static ContentsExtractState fromValue(int value) {
			switch (value) {
				case 0: return IDLE;
				case 1: return BEGIN;
				case 2: return EXTRACTING;
				case 3: return EXTRACTED;
				case 4: return CANCELLED;
				default:
					throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * The calls of the bound activity; all run on the main thread.
	 */
	public final class ServiceBinder extends Binder {

		public void checkLatestContentsVersion() {
			ContentsUpdateService.this.checkLatestContentsVersion();
		}

		public void downloadContents() {
			ContentsUpdateService.this.downloadContents();
		}

		public void extractContents(String contentsId) {
			ContentsUpdateService.this.extractContents(contentsId);
		}

		/**
		 * Cancels the check and the download; an extraction goes on.
		 */
		public void cancel() {
			ContentsUpdateService.this.cancel();
		}
	}

	private final ServiceBinder binder = new ServiceBinder();

	/**
	 * Each is non-null while its task runs. checkTask is cleared by cancel or by onTaskFinished;
	 * downloadTask only by the download's callbacks; extractTask only by the extraction's
	 * callbacks.
	 */
	private AWSAPIInvokeTask checkTask;
	private HttpDownloadTask downloadTask;
	private ZipExtractTask extractTask;

	/**
	 * Set only by a check that found newer contents; downloadContents reads its URL and hands it
	 * to the task as options, so onPostExecute gets the key and version back.
	 */
	private ContentsUpdateInfo updateInfo;
	/**
	 * Kept for the extraction's callbacks to tag broadcasts and record the path; a second
	 * extractContents call returns before overwriting them.
	 */
	private String extractingContentsId;
	private File extractPath;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Sets the action and state on the caller's intent, so extras the caller put in travel with
	 * them.
	 */
	private void sendUpdateState(ContentsUpdateState state, Intent intent) {
		intent.setAction(INTENT_ACTION_CONTENTS_UPDATE);
		intent.putExtra(INTENT_INT_EXTRA_CONTENTS_UPDATE_STATE, state.value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendExtractState(ContentsExtractState state, Intent intent) {
		intent.setAction(INTENT_ACTION_CONTENTS_EXTRACT);
		intent.putExtra(INTENT_INT_EXTRA_CONTENTS_EXTRACT_STATE, state.value);
		intent.putExtra(INTENT_STRING_EXTRA_CONTENTS_ID, extractingContentsId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Asks the update server for the latest contents of this build. Answers NEW_CONTENTS_AVAILABLE
	 * when the server names a newer version for BUILD_UUID, else NO_CONTENTS_UPDATE (also when the
	 * server cannot be reached).
	 */
	private void checkLatestContentsVersion() {
		if (null != checkTask) {
			return;
		}
		// Sent before the build flag is checked, so with online update off receivers still see
		// CHECK_LATEST_CONTENTS_VERSION followed at once by NO_CONTENTS_UPDATE.
		sendUpdateState(ContentsUpdateState.CHECK_LATEST_CONTENTS_VERSION, new Intent());

		if (!FenmeroBuildConfig.ONLINE_UPDATE_ENABLED) {
			sendUpdateState(ContentsUpdateState.NO_CONTENTS_UPDATE, new Intent());
			return;
		}

		checkTask = new AWSAPIInvokeTask();
		// Param is an inner class of the task, so it is created through the task instance.
		final AWSAPIInvokeTask.Param param = checkTask.new Param();
		param.url = FenmeroBuildConfig.CONTENTS_UPDATE_URL;
		param.method = "POST";
		param.cognitoIdentityId = FenmeroBuildConfig.CONTENTS_UPDATE_IDENTITY_ID;
		checkTask.setListener(this);
		checkTask.execute(param);
	}

	private void downloadContents() {
		if (null != downloadTask) {
			return;
		}

		URL url = null;
		try {
			// No successful check yet, or a malformed URL, leaves url null, which ends in
			// DOWNLOAD_CANCELLED below.
			url = (null != updateInfo && null != updateInfo.contentsUrl) ? new URL(updateInfo.contentsUrl) : null;
		} catch (MalformedURLException e) {
		}
		final File dir = ContentsManager.getInstance().getContentsDir(this);
		if (null == url || (!dir.exists() && !dir.mkdirs())) {
			sendUpdateState(ContentsUpdateState.DOWNLOAD_CANCELLED, new Intent());
			return;
		}

		downloadTask = new HttpDownloadTask();
		final HttpDownloadTask.Params params = downloadTask.new Params();
		params.url = url;
		params.httpMethod = "GET";
		// Naming the file contents_<current millis>.zip keeps each download in a fresh file.
		params.saveFile = new File(dir, "contents_" + System.currentTimeMillis() + ".zip");
		// Travels with the task and comes back as result.options in onPostExecute.
		params.options = updateInfo;
		downloadTask.setListener(this);
		downloadTask.execute(params);
	}

	/**
	 * Extracts the archive of the contents (a bundled asset app-asset:///<path> or a downloaded
	 * file) into <contents dir>/<contentsId> and records that path.
	 */
	private void extractContents(String contentsId) {
		if (null != extractTask) {
			return;
		}
		// Set before the CANCELLED branch, so that broadcast also carries the id.
		extractingContentsId = contentsId;

		final ContentsManager manager = ContentsManager.getInstance();
		final ContentsInfo info = manager.getContentsInfo(contentsId);
		final Uri archive = (null != info && null != info.localContents) ? Uri.parse(info.localContents) : null;
		String assetName = null;
		File zipFile = null;
		if (null != archive && "app-asset".equals(archive.getScheme()) && null != archive.getPath()) {
			assetName = archive.getPath().substring(1);
		} else if (null != archive && "file".equals(archive.getScheme()) && null != archive.getPath()) {
			zipFile = new File(archive.getPath());
		} else {
			// extractTask stays null, so another extractContents call can start.
			sendExtractState(ContentsExtractState.CANCELLED, new Intent());
			return;
		}

		extractPath = new File(manager.getContentsDir(this), contentsId);
		extractTask = new ZipExtractTask(this);
		final ZipExtractTask.Parameter param = extractTask.new Parameter(assetName, zipFile, extractPath, true, false);
		extractTask.setListener(this);
		extractTask.execute(param);
	}

	private void cancel() {
		if (null != checkTask) {
			// onTaskCancelled does nothing, so a cancelled check sends no closing state of its
			// own.
			checkTask.cancel(true);
			checkTask = null;
		}
		if (null != downloadTask) {
			// downloadTask stays set until onCancelled clears it and deletes the partial file, so
			// no new download starts before that.
			downloadTask.cancel(true);
		}
	}

	// AWSAPIInvokeTask.Listener (update check)

	@Override
	public void onTaskStarted(AWSAPIInvokeTask task) {
	}

	@Override
	public void onTaskProgress(AWSAPIInvokeTask task, AWSAPIInvokeTask.Progress... progress) {
	}

	@Override
	public void onTaskCancelled(AWSAPIInvokeTask task, AWSAPIInvokeTask.Result result) {
	}

	@Override
	public void onTaskFinished(AWSAPIInvokeTask task, AWSAPIInvokeTask.Result result) {
		// Cleared first so that a new check can start after any outcome.
		checkTask = null;

		// A status other than 200 or an empty response leaves info null, which gives
		// NO_CONTENTS_UPDATE.
		final ContentsUpdateInfo info = (null != result && HttpURLConnection.HTTP_OK == result.httpStatus
				&& null != result.response) ? new ContentsUpdateInfo(result.response) : null;
		final ContentsInfo current = ContentsManager.getInstance().getCurrentContentsInfo(this);
		// Without current contents the local version is -1, so any latestVersion of 0 or more
		// counts as newer; with local 3, latest 4 is offered and latest 3 is not.
		final long localVersion = (null != current) ? current.localVersion : -1;

		// An answer for another BUILD_UUID, or one without a contents URL, is treated as no
		// update.
		if (null != info && FenmeroBuildConfig.BUILD_UUID.equals(info.buildUuid)
				&& null != info.contentsUrl && localVersion < info.latestVersion) {
			updateInfo = info;
			final Intent intent = new Intent();
			intent.putExtra(INTENT_BOOLEAN_EXTRA_FORCE_CONTENTS_UPDATE, info.forceUpdate);
			intent.putExtra(INTENT_BOOLEAN_EXTRA_SILENT_CONTENTS_UPDATE, info.silentUpdate);
			sendUpdateState(ContentsUpdateState.NEW_CONTENTS_AVAILABLE, intent);
		} else {
			sendUpdateState(ContentsUpdateState.NO_CONTENTS_UPDATE, new Intent());
		}
	}

	// HttpDownloadTask.Listener (download)

	@Override
	public void onPreExecute(HttpDownloadTask task) {
	}

	@Override
	public void onProgressUpdate(HttpDownloadTask task, HttpDownloadTask.Progress... values) {
		for (HttpDownloadTask.Progress progress : values) {
			final Intent intent = new Intent();
			intent.putExtra(INTENT_INT_EXTRA_DOWNLOAD_CURRENT_LENGTH, progress.currentLength);
			intent.putExtra(INTENT_INT_EXTRA_DOWNLOAD_CONTENT_LENGTH, progress.contentLength);
			sendUpdateState(ContentsUpdateState.DOWNLOADING, intent);
		}
	}

	@Override
	public void onCancelled(HttpDownloadTask task, HttpDownloadTask.Result result) {
		downloadTask = null;
		if (null != result && null != result.saveFile) {
			result.saveFile.delete();
		}
		sendUpdateState(ContentsUpdateState.DOWNLOAD_CANCELLED, new Intent());
	}

	@Override
	public void onPostExecute(HttpDownloadTask task, HttpDownloadTask.Result result) {
		downloadTask = null;

		// The updateInfo that downloadContents passed as options.
		final ContentsUpdateInfo info = (ContentsUpdateInfo) result.options;
		File archive = null;
		if (HttpDownloadTask.ResultStatus.SUCCESS == result.status && HttpURLConnection.HTTP_OK == result.httpStatus) {
			// decrypt deletes the encrypted file and returns its decrypted copy; zip then keeps
			// only a file that opens as a zip. Either gives null on failure.
			archive = zip(info.encrypted ? decrypt(result.saveFile, info.encryptKey) : result.saveFile);
		}
		WebContents contents = null;
		if (null != archive) {
			// The new contents get their own id; the activity makes them current once extracted.
			contents = ContentsManager.getInstance().createContents(this, info.latestVersion,
					Uri.fromFile(archive).toString());
		}
		// Removes whatever the download left, so a failed update leaves no file in the contents
		// dir.
		if (null == contents) {
			if (null != result.saveFile) {
				result.saveFile.delete();
			}
			if (null != archive) {
				archive.delete();
			}
			sendUpdateState(ContentsUpdateState.DOWNLOAD_CANCELLED, new Intent());
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(INTENT_STRING_EXTRA_CONTENTS_ID, contents.getContentsId());
		sendUpdateState(ContentsUpdateState.DOWNLOAD_FINISHED, intent);
	}

	/**
	 * The archive when it opens as a zip, else null (and a file that is not a zip is deleted).
	 */
	private static File zip(File archive) {
		if (null == archive) {
			return null;
		}
		try {
			// Opened and closed only to prove that the file reads as a zip.
			new ZipFile(archive).close();
			return archive;
		} catch (IOException e) {
			archive.delete();
			return null;
		}
	}

	/**
	 * Decrypts a downloaded archive with the key of the update response (Base64; AES-256, CBC,
	 * PKCS#7 padding, zero IV) into a file beside it, and deletes the encrypted file. Null when the
	 * key does not decrypt it.
	 */
	private static File decrypt(File encrypted, String encryptKey) {
		// contents_123.zip decrypts into decrypted_contents_123.zip in the same directory.
		final File decrypted = new File(encrypted.getParentFile(), "decrypted_" + encrypted.getName());
		// Base64.decode throws IllegalArgumentException on a malformed key, which ends in null
		// just like a key that does not decrypt.
		try {
			if (null != encryptKey && AES.encryptFile(AES.Type.AES256, AES.Mode.CBC, AES.Padding.PKCS7,
					Base64.decode(encryptKey, Base64.NO_WRAP), new byte[AES.INITIAL_VECTOR_SIZE], encrypted, decrypted, false)) {
				return decrypted;
			}
		} catch (IllegalArgumentException e) {
		} finally {
			// The download is deleted on success and on failure alike; on failure the partial
			// output is deleted below, so no file is left.
			encrypted.delete();
		}
		decrypted.delete();
		return null;
	}

	// ZipExtractTask.Listener (extraction)

	@Override
	public void onPreExecute(ZipExtractTask task) {
		sendExtractState(ContentsExtractState.BEGIN, new Intent());
	}

	@Override
	public void onProgressUpdate(ZipExtractTask task, ZipExtractTask.Progress progress) {
		final Intent intent = new Intent();
		intent.putExtra(INTENT_INT_EXTRA_TOTAL_ENTRY_COUNT, progress.totalEntryCount);
		intent.putExtra(INTENT_INT_EXTRA_CURRENT_ENTRY, progress.currentEntry);
		intent.putExtra(INTENT_LONG_EXTRA_FILE_LENGTH, progress.fileLength);
		intent.putExtra(INTENT_LONG_EXTRA_EXTRACTED_LENGTH, progress.extractedLength);
		sendExtractState(ContentsExtractState.EXTRACTING, intent);
	}

	@Override
	public void onCancelled(ZipExtractTask task, ZipExtractTask.Result result) {
		// Cleared so that a new extraction can start.
		extractTask = null;
		sendExtractState(ContentsExtractState.CANCELLED, new Intent());
	}

	@Override
	public void onPostExecute(ZipExtractTask task, ZipExtractTask.Result result) {
		extractTask = null;
		// A null result is reported like a cancellation, and no path is recorded.
		if (null == result) {
			sendExtractState(ContentsExtractState.CANCELLED, new Intent());
			return;
		}
		// Records the extraction directory under the id saved when the extraction started.
		ContentsManager.getInstance().setExtractedPath(this, extractingContentsId, extractPath);
		sendExtractState(ContentsExtractState.EXTRACTED, new Intent());
	}
}
