/*
 * Process-wide singleton that ties content records in ContentsDatabase to files on disk and to the
 * "current contents" ID kept in BaseAppPreferences. init must run first: until then the
 * database-backed methods return null or false, or do nothing. Contents are registered either from
 * a JSON descriptor in the app assets (importContents) or under a fresh UUID (createContents).
 * They are then opened as WebContents objects that load their config. getCurrentContents caches
 * the last opened object and reuses it while the stored ID matches; init and setExtractedPath
 * clear that cache. Extracted paths are stored relative to getBaseDir.
 */
package com.fenmero.app.contents;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.utilities.FileUtility;
import com.fenmero.app.utilities.UUIDUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

public final class ContentsManager {
	private static final String logTag = "Fenmero_" + ContentsManager.class.getSimpleName();
	
	/**
	 * The JVM initialises this holder class on the first getInstance call, so the singleton is
	 * created lazily and once.
	 */
	private static final class InstanceHolder {
		private static final ContentsManager instance = new ContentsManager();
	}
	
	private ContentsDatabase database;
	private WebContents webContents;
	
	private ContentsManager() {}

	public static ContentsManager getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * The database is created only once, so later calls keep the first one; the cached WebContents
	 * is dropped on every call.
	 */
	public void init(Context context) {
		synchronized (this) {
			if (null == database) {
				database = new ContentsDatabase(context);
			}
			webContents = null;
		}
	}
	
	/**
	 * Reads a JSON object from the asset (default contents/contents.json), taking local_version
	 * only as a number and local_contents only as a string; other keys are skipped. Returns null
	 * when the asset is missing, on a read error, or when the version is negative or the contents
	 * entry is absent.
	 */
	public static ContentsInfo loadContentsInfoFromAssets(Context context, String relativePath) {
		
		if (null == relativePath) {
			relativePath = "contents/contents.json";
		}
		
		long localVersion = -1;
		String localContents = null;
		JsonReader jsonReader = null;
		try {
			AssetManager assetManager = context.getAssets();
			jsonReader = new JsonReader(new InputStreamReader(assetManager.open(relativePath)));
			
			if (JsonToken.BEGIN_OBJECT == jsonReader.peek()) {
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					String name = jsonReader.nextName();
					JsonToken value = jsonReader.peek();
					if (("local_contents".equals(name)) && (JsonToken.STRING == value)) {
						String p = jsonReader.nextString();
						
						String dir = FileUtility.getParentPath(relativePath);
						// The local_contents value is resolved against the descriptor's parent
						// directory, then given the app-asset scheme with an empty authority in
						// place of file.
						File file = new File(dir, p);
						Uri.Builder builder = Uri.fromFile(file).buildUpon();
						builder.scheme("app-asset");
						builder.authority("");
						localContents = builder.build().toString();
						
						continue;
					}
					if (("local_version".equals(name)) && (JsonToken.NUMBER == value)) {
						localVersion = jsonReader.nextLong();
						continue;
					}
					jsonReader.skipValue();
				}
				jsonReader.endObject();
			}
		} catch (FileNotFoundException e) {
			// assetManager.open throws before the reader exists, so the finally block has nothing
			// to close here.
			return null;
		} catch (IOException e) {
			// Partial values are reset so that the final check returns null after any other read
			// error.
			localVersion = -1;
			localContents = null;
		} finally {
			if (null != jsonReader) {
				try {
					jsonReader.close();
				} catch (IOException e) {}
			}
		}
		
		if ((0 <= localVersion) && (null != localContents)) {
			return new ContentsInfo(null, localVersion, localContents, null);
		}else {
			return null;
		}
	}
	
	public ContentsInfo getContentsInfo(String contentsId) {
		ContentsInfo ret = null;
		if (null != database) {
			if (null != contentsId) {
				ret = database.getContentsInfo(contentsId);
			}
		}
		return ret;
	}

	/**
	 * Saves a new record under a fresh UUID and opens it, without changing the current contents
	 * ID; returns null if the save fails.
	 */
	public WebContents createContents(Context context, long localVersion, String relativePath) {
		
		if (null == database) {
			return null;
		}
		
		String contentsId = UUIDUtility.generateUuid();
		if (!database.saveContents(contentsId, localVersion, relativePath)) {
			return null;
		}
		
		return openContents(context, contentsId);
	}
	
	public File getContentsDir(Context context) {
		return new File(getBaseDir(context), "contents");
	}
	
	public void setExtractedPath(Context context, String contentsId, File file) {
		if (null == database) {
			return;
		}
		
		File baseDir = getBaseDir(context);
		
		try {
			// Both paths are canonicalised so relativize compares them in the same form. For
			// example, base /b and file /b/contents/x give "contents/x", with a trailing slash if
			// x is an existing directory.
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			URI relative = new File(basePath).toURI().relativize(new File(filePath).toURI());
			String relativePath = relative.getPath();
			
			database.setExtractedContents(contentsId, relativePath);
			// A cached object opened before extraction has no config; reopen it on next use.
			webContents = null;
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns false only when there is no database or no record; files are removed only after the
	 * row delete succeeds.
	 */
	public boolean deleteContents(Context context, String contentsId) {
		if (null == database) {
			return false;
		}else if (!database.hasContents(contentsId)) {
			return false;
		}
		
		ContentsInfo contentsInfo = getContentsInfo(contentsId);
		if (null == contentsInfo) {
			return false;
		}
		
		if (database.deleteContents(contentsId)) {
			if (null != contentsInfo.extractedContents) {
				File baseDir = getBaseDir(context);
				File contentsDir = new File(baseDir, contentsInfo.extractedContents);
				FileUtility.deleteRecursive(contentsDir, false);
			}
			if (null != contentsInfo.localContents) {
				Uri localContentsUri = Uri.parse(contentsInfo.localContents);
				// Only file-scheme contents are deleted from disk; app-asset locations taken from
				// the descriptor are left alone.
				if ("file".equals(localContentsUri.getScheme())) {
					File localContentsFile = new File(localContentsUri.getPath());
					localContentsFile.delete();
				}
			}
		}
		
		return true;
	}
	
	public WebContents getCurrentContents(Context context) {
		String contentsId = BaseAppPreferences.getInstance().getCurrentContentsId(context);
		if (null == contentsId) {
			return null;
		}
		
		// The cache is reused only for the ID currently stored in preferences, so changing that
		// preference makes the next call reopen.
		if ((null != webContents) && contentsId.equals(webContents.getContentsId())) {
			return webContents;
		}
		
		webContents = openContents(context, contentsId);
		
		return webContents;
	}
	
	public ContentsInfo getCurrentContentsInfo(Context context) {
		if (null == database) {
			return null;
		}
		String contentsId = BaseAppPreferences.getInstance().getCurrentContentsId(context);
		return getContentsInfo(contentsId);
	}
	
	/**
	 * Does not touch the cached object; returns null without a database or a stored record.
	 */
	public WebContents openContents(Context context, String contentsId) {
		WebContents webContents = null;
		if (null != database) {
			ContentsInfo contentsInfo = database.getContentsInfo(contentsId);
			if (null != contentsInfo) {
				webContents = new WebContents(contentsInfo);
				webContents.loadConfig(context);
			}
		}
		return webContents;
	}
	
	public File getBaseDir(Context context) {
		File baseDir = null;
		// The no-backup directory exists from API 21; older devices use the normal files
		// directory, and stored relative paths resolve against whichever one this device uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			baseDir = context.getNoBackupFilesDir();
		}else {
			baseDir = context.getFilesDir();
		}
		return baseDir;
	}
	
	/**
	 * Returns null unless the record has an extracted path that exists on disk as a directory.
	 */
	public File getExtractedDir(Context context, String contentsId) {
		if (null == database) {
			return null;
		}
		
		ContentsInfo contentsInfo = database.getContentsInfo(contentsId);
		if (null == contentsInfo) {
			return null;
		}
		if (null == contentsInfo.extractedContents) {
			return null;
		}
		
		File baseDir = getBaseDir(context);
		File extractedDir = new File(baseDir, contentsInfo.extractedContents);
		if (!extractedDir.exists()) {
			return null;
		}
		if (!extractedDir.isDirectory()) {
			return null;
		}
		return extractedDir;
	}
	
	/**
	 * Uses the current contents ID, or a new UUID when none is set, and saves the asset descriptor
	 * only if no record exists for that ID. The ID becomes current only after a successful save.
	 * An existing record is reopened unchanged, so a newer asset version does not overwrite it
	 * here.
	 */
	public WebContents importContents(Context context, String relativePath) {
		WebContents webContents = null;
		
		if (null == database) {
			return null;
		}
		
		ContentsInfo contentsInfo = loadContentsInfoFromAssets(context, relativePath);
		if (null == contentsInfo) {
			return null;
		}
	
		String contentsId = null;
		BaseAppPreferences preferences = BaseAppPreferences.getInstance();
		contentsId = preferences.getCurrentContentsId(context);
		if (null == contentsId) {
			contentsId = UUIDUtility.generateUuid();
		}
		if (!database.hasContents(contentsId)) {
			if (database.saveContents(
					contentsId,
					contentsInfo.localVersion,
					contentsInfo.localContents)) {
				preferences.setCurrentContentsId(context, contentsId);
			}
		}
		
		webContents = openContents(context, contentsId);
		
		return webContents;
	}
	
	public WebContents importDefaultContents(Context context) {
		return importContents(context, null);
	}
	
	public void setCurrentContentsId(Context context, String contentsId) {
		if (null == database) {
			return;
		}
		
		// Unknown IDs are ignored, so this method never points the preference at an unstored
		// record.
		if (database.hasContents(contentsId)) {
			BaseAppPreferences preferences = BaseAppPreferences.getInstance();
			preferences.setCurrentContentsId(context, contentsId);
		}
	}
}
