/*
 * Resolves files and settings for one extracted content package identified by contentsId, whose
 * assets live in a "web" folder under the directory ContentsManager extracted. loadConfig (or
 * onLoaded) reads whitelist.xml and fenmero-config.xml into the whitelist and contentsConfig
 * fields. The slide-menu and tab-bar builders return null until that has happened, and they read
 * PNGs from folders whose names, like the slide-menu image and URL lists, are stored per content
 * in BaseAppPreferences. resolveUri turns relative and local: URIs into file URIs under the web
 * folder, and the send methods announce tab changes through in-process broadcasts.
 */
package com.fenmero.app.contents;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.ui.views.AppWebView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * コンテンツリソースへのアクセス機能、およびコンテンツの状態を格納する
 * 
 *
 */
public class WebContents {

	private static final String logTag = "Fenmero_"
			+ WebContents.class.getSimpleName();

	/**
	 * May be null; every method that touches storage or preferences checks it first and returns
	 * null, false or nothing.
	 */
	private final String contentsId;

	/**
	 * Null until loadConfig runs, and replaced with a fresh instance on each loadConfig call.
	 */
	private Whitelist whitelist;
	private ContentsConfig contentsConfig;

	/**
	 * Only the id is kept from ContentsInfo; the configuration is read later by loadConfig.
	 */
	WebContents(ContentsInfo info) {
		this.contentsId = info.contentsId;
	}

	public File getContentsDir(Context context) {
		if (contentsId == null) {
			return null;
		}
		return ContentsManager.getInstance().getExtractedDir(context,
				contentsId);
	}

	/**
	 * Every asset lookup in this class (config files, menu folders, index.html, local: URIs) is
	 * relative to this folder.
	 */
	public File getWebDir(Context context) {
		File contents = getContentsDir(context);
		if (contents == null) {
			return null;
		}
		return new File(contents, "web");
	}

	/**
	 * A stored folder name is honoured only while it exists as a directory under the web folder,
	 * so a deleted custom folder falls back to "slide_menu" without clearing the preference.
	 */
	private String getSlideMenuFolder(Context context) {
		if (contentsId == null) {
			return null;
		}

		BaseAppPreferences pref = BaseAppPreferences.getInstance();
		String key = "slideMenuFolder";
		String folder = pref.getString(context, contentsId, key,
				"slide_menu");
		if (folder != null) {
			File folderDir = new File(getWebDir(context), folder);
			if (folderDir.exists() && folderDir.isDirectory()) {
				return folder;
			}
		}
		return "slide_menu";
	}

	/**
	 * Reads the JSON array string saved by setSlideMenu; malformed JSON fails in the constructor
	 * before images is assigned, so it stays null and the config's default images are used
	 * instead.
	 */
	private String[] getSlideMenuImages(Context context) {
		if (contentsId == null) {
			return null;
		}

		String[] images = null;
		BaseAppPreferences pref = BaseAppPreferences.getInstance();
		String key = "slideMenuImages";
		String imagesStringArray = pref.getString(context, contentsId, key,
				null);
		if (imagesStringArray != null) {
			try {
				JSONArray array = new JSONArray(imagesStringArray);
				images = new String[array.length()];
				for (int i = 0; i < images.length; i++) {
					images[i] = array.optString(i, "");
				}
			} catch (JSONException ex) {
			}
		}
		if (images == null) {
			// デフォルト値を使う
			if (contentsConfig != null) {
				images = contentsConfig.nativeSlideMenuDefaultImages;
			}
		}
		return images;
	}

	/**
	 * Same lookup as getSlideMenuImages, with the config's default URLs as the fallback; the two
	 * arrays are stored separately and may differ in length.
	 */
	private String[] getSlideMenuUrls(Context context) {
		if (contentsId == null) {
			return null;
		}

		String[] urls = null;
		BaseAppPreferences pref = BaseAppPreferences.getInstance();
		String key = "slideMenuUrls";
		String urlsStringArray = pref.getString(context, contentsId, key, null);
		if (urlsStringArray != null) {
			try {
				JSONArray array = new JSONArray(urlsStringArray);
				urls = new String[array.length()];
				for (int i = 0; i < urls.length; i++) {
					urls[i] = array.optString(i, "");
				}
			} catch (JSONException ex) {
			}
		}
		if (urls == null) {
			// デフォルト値を使う
			if (contentsConfig != null) {
				urls = contentsConfig.nativeSlideMenuDefaultUrls;
			}
		}
		return urls;
	}

	/**
	 * Mirrors getSlideMenuFolder, with "tab" as the fallback for a missing or non-directory stored
	 * folder.
	 */
	private String getTabFolder(Context context) {
		if (contentsId == null) {
			return null;
		}

		BaseAppPreferences pref = BaseAppPreferences.getInstance();
		String key = "tabFolder";
		String folder = pref.getString(context, contentsId, key,
				"tab");
		if (folder != null) {
			File folderDir = new File(getWebDir(context), folder);
			if (folderDir.exists() && folderDir.isDirectory()) {
				return folder;
			}
		}
		return "tab";
	}

	/**
	 * Checks only that the extracted directory exists, not that its web folder or config files are
	 * present.
	 */
	public boolean hasContents(Context context) {
		if (contentsId == null) {
			return false;
		}

		File contentsDir = ContentsManager.getInstance().getExtractedDir(
				context, contentsId);
		return contentsDir != null && contentsDir.exists();
	}

	/**
	 * Returns true as soon as the web folder path is known; whether the two XML files exist is not
	 * checked here and is left to Whitelist.configure and ContentsConfig.
	 */
	public boolean loadConfig(Context context) {
		if (contentsId == null) {
			return false;
		}

		File contentsDir = getWebDir(context);
		if (contentsDir == null) {
			return false;
		}

		File whitelistFile = new File(contentsDir, "whitelist.xml");
		this.whitelist = new Whitelist(contentsId);
		this.whitelist.configure(context, whitelistFile);

		File configFile = new File(contentsDir, "fenmero-config.xml");
		this.contentsConfig = new ContentsConfig(configFile);

		return true;
	}

	/**
	 * Called when the contents are shown; reads the whitelist and config if this object was opened
	 * before the contents were extracted.
	 */
	public void onLoaded(Context context) {
		// Loads only when no config is held yet, so repeated calls don't re-read the XML files.
		if (contentsConfig == null) {
			loadConfig(context);
		}
	}

	public Whitelist getWhitelist() {
		return whitelist;
	}

	public ContentsConfig getContentsConfig() {
		return contentsConfig;
	}

	/**
	 * Builds one item per image name, looking for name.png and name_selected.png in the slide-menu
	 * folder; a missing PNG leaves that drawable null.
	 */
	public SlideMenuItem[] createSlideMenuItems(Context context) {
		if (contentsConfig == null || !contentsConfig.nativeSlideMenu) {
			return null;
		}

		String[] images = getSlideMenuImages(context);
		String[] urls = getSlideMenuUrls(context);

		SlideMenuItem[] menuItems = null;
		// The item count is the config's default count capped by the number of image names, e.g. a
		// count of 5 with 3 stored names gives 3 items; with no names the result is null, not an
		// empty array.
		int slideMenuCount = contentsConfig.nativeSlideMenuDefaultCount;
		slideMenuCount = Math.min(slideMenuCount,
				images != null ? images.length : 0);
		if (slideMenuCount > 0) {
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float scale = metrics.density;
			// Converts dp to pixels with rounding, e.g. a width of 45 at density 1.5 gives 67.5 +
			// 0.5 = 68.
			int minWidth = (int) ((contentsConfig.nativeSlideMenuWidth * scale) + 0.5f);
			int minHeight = (int) ((contentsConfig.nativeSlideMenuHeight * scale) + 0.5f);

			String folderName = getSlideMenuFolder(context);
			if (folderName == null) {
				return null;
			}
			File slideMenuDir = new File(getWebDir(context), folderName);

			menuItems = new SlideMenuItem[slideMenuCount];
			for (int i = 0; i < slideMenuCount; i++) {
				// A null name leaves a null slot in the returned array, so callers must skip
				// nulls.
				if (images[i] == null) {
					continue;
				}

				Drawable drawableNotSelected = null;
				File imgFile = new File(slideMenuDir, images[i] + ".png");
				if (imgFile.exists()) {
					drawableNotSelected = new BitmapDrawable(
							context.getResources(), imgFile.getPath());
				}
				Drawable drawableSelected = null;
				imgFile = new File(slideMenuDir, images[i] + "_selected.png");
				if (imgFile.exists()) {
					drawableSelected = new BitmapDrawable(
							context.getResources(), imgFile.getPath());
				}
				// URLs are matched by index; a URL list shorter than the image list gives those
				// items a null URL.
				String slideMenuUrl = urls != null && i < urls.length ? urls[i]
						: null;

				SlideMenuItem menuItem = new SlideMenuItem(
						contentsConfig.nativeSlideMenuWidth,
						contentsConfig.nativeTabHeight, images[i], slideMenuUrl,
						minWidth, minHeight, drawableNotSelected,
						drawableSelected);
				menuItems[i] = menuItem;
			}
		}
		return menuItems;
	}

	/**
	 * Returns null when there is no config, the tab bar is off or the tab count is below 1;
	 * otherwise tab i (zero-based) uses tab_btn_{i+1}_off.png and tab_btn_{i+1}_on.png from the
	 * tab folder.
	 */
	public TabBarItem[] createTabBarItems(Context context) {
		if (contentsConfig == null || !contentsConfig.nativeTabBar
				|| contentsConfig.nativeTabCount < 1) {
			return null;
		}

		TabBarItem[] tabItems = null;

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float scale = metrics.density;
		int tabHeight = (int) ((contentsConfig.nativeTabHeight * scale) + 0.5f);
		int minWidth = 0;
		int minHeight = 0;

		String folderName = getTabFolder(context);
		if (folderName == null) {
			return null;
		}
		File tabDir = new File(getWebDir(context), folderName);

		{
			// badges (common)
			int badgePaddingRight = 0;
			int badgePaddingTop = 0;

			// One badge background is shared by all tabs, and its scaled bitmap size becomes every
			// tab's badge padding; without the file both paddings stay 0.
			Drawable drawableBadgeBackground = null;
			File imgFile = new File(tabDir, "tab_badge_bg.png");
			if (imgFile.exists()) {
				drawableBadgeBackground = new BitmapDrawable(
						context.getResources(), imgFile.getPath());
				Bitmap bitmap = ((BitmapDrawable) drawableBadgeBackground)
						.getBitmap();
				badgePaddingRight = (int) (bitmap.getWidth() * scale + 0.5f);
				badgePaddingTop = (int) (bitmap.getHeight() * scale + 0.5f);
			}

			tabItems = new TabBarItem[contentsConfig.nativeTabCount];
			for (int i = 0; i < contentsConfig.nativeTabCount; i++) {
				int drawableOkDefaultWidth = 0;
				int drawableOkDefaultHeight = 0;

				Drawable drawableDefault = null;
				imgFile = new File(tabDir, "tab_btn_" + (i + 1) + "_off.png");
				if (imgFile.exists()) {
					drawableDefault = new BitmapDrawable(
							context.getResources(), imgFile.getPath());
					Bitmap bitmap = ((BitmapDrawable) drawableDefault)
							.getBitmap();
					// Scales the bitmap's pixel size by density with rounding, e.g. a
					// 40-pixel-wide image at density 2.0 gives 80.
					drawableOkDefaultWidth = (int) (bitmap.getWidth() * scale + 0.5f);
					drawableOkDefaultHeight = (int) (bitmap.getHeight() * scale + 0.5f);
					drawableOkDefaultWidth = Math.max(minWidth,
							drawableOkDefaultWidth);
					drawableOkDefaultHeight = Math.max(minHeight,
							drawableOkDefaultHeight);
				}

				// the larger size of the off and on images
				int drawableOkTapedWidth = drawableOkDefaultWidth;
				int drawableOkTapedHeight = drawableOkDefaultHeight;

				Drawable drawableSelected = null;
				imgFile = new File(tabDir, "tab_btn_" + (i + 1) + "_on.png");
				if (imgFile.exists()) {
					drawableSelected = new BitmapDrawable(
							context.getResources(), imgFile.getPath());
					Bitmap bitmap = ((BitmapDrawable) drawableSelected)
							.getBitmap();
					drawableOkTapedWidth = (int) (bitmap.getWidth() * scale + 0.5f);
					drawableOkTapedHeight = (int) (bitmap.getHeight() * scale + 0.5f);
					drawableOkTapedWidth = Math.max(drawableOkDefaultWidth,
							drawableOkTapedWidth);
					drawableOkTapedHeight = Math.max(
							drawableOkDefaultHeight, drawableOkTapedHeight);
				}

				// Per-tab URL and auto-reload come from config arrays by index; an array that is
				// too short or absent gives a null URL and no auto-reload.
				String tabUrl = null;
				if (contentsConfig.nativeTabUrls != null
						&& i < contentsConfig.nativeTabUrls.length) {
					tabUrl = contentsConfig.nativeTabUrls[i];
				}

				boolean tabAutoReload = contentsConfig.nativeTabAutoReload != null
						&& i < contentsConfig.nativeTabAutoReload.length
						&& contentsConfig.nativeTabAutoReload[i];

				TabBarItem tabItem = new TabBarItem(i,
						contentsConfig.nativeTabHeight, tabUrl,
						contentsConfig.nativeTabBadgeTextColor, tabAutoReload,
						tabHeight, drawableOkTapedWidth,
						drawableOkTapedHeight,
						badgePaddingRight,
						badgePaddingTop,
						drawableDefault, drawableSelected,
						drawableBadgeBackground);
				tabItems[i] = tabItem;
			}
		}
		return tabItems;
	}

	/**
	 * The file URI is built whether or not index.html exists.
	 */
	public Uri getIndexUri(Context context) {
		File webDir = getWebDir(context);
		if (webDir == null) {
			return null;
		}
		File indexFile = new File(webDir, "index.html");
		return Uri.fromFile(indexFile);
	}

	public String getContentsId() {
		return contentsId;
	}

	/**
	 * Scheme-less URIs are resolved against the web view's current URL, local: URIs are mapped
	 * into the web folder, and URIs with any other scheme come back rebuilt but unchanged.
	 */
	public Uri resolveUri(Context context, AppWebView webView,
			String uri) {
		Uri u = Uri.parse(uri);
		if (u == null) {
			return null;
		}

		String scheme = u.getScheme();
		String host = u.getHost();
		String path = u.getPath();

		Uri.Builder builder = u.buildUpon();

		if (scheme == null) {
			Uri baseUri = null;
			if (webView != null) {
				String url = webView.getUrl();
				if (url != null) {
					try {
						URI resolved = new URI(url).resolve(uri);
						if ("file".equals(resolved.getScheme())) {
							baseUri = Uri.fromFile(new File(resolved.getPath()));
						} else {
							baseUri = Uri.parse(resolved.toString());
						}
					} catch (URISyntaxException ex) {
						baseUri = null;
					}
				}
			}
			if (baseUri == null) {
				// Used when there is no web view, no current URL or the URL cannot be parsed; only
				// the path is taken, so the query and fragment still come from the builder.
				File file = new File(getWebDir(context), path);
				baseUri = Uri.fromFile(file);
			}
			// The authority is cleared for a file URI and taken from a resolved remote URI; the
			// original query and fragment are kept by buildUpon.
			builder.encodedAuthority("file".equals(baseUri.getScheme()) ? null
					: baseUri.getEncodedAuthority());
			builder.scheme(baseUri.getScheme());
			builder.path(baseUri.getPath());
		} else if ("local".equalsIgnoreCase(scheme)) {
			String localPath = !TextUtils.isEmpty(host) ? host + "/"
					+ path : path;
			File file = new File(getWebDir(context), localPath);
			Uri baseUri = Uri.fromFile(file);
			builder.authority(null);
			builder.scheme(baseUri.getScheme());
			builder.path(baseUri.getPath());
		}

		u = builder.build();
		return u;
	}

	/**
	 * With both arrays given, every image name must have both name.png and name_selected.png as
	 * regular files, otherwise false is returned before anything is written; the URL count is not
	 * checked against the image count.
	 */
	public boolean setSlideMenu(Context context, String[] images,
			String[] urls) {
		if (contentsId == null) {
			return false;
		}

		boolean ret = true;
		BaseAppPreferences pref = BaseAppPreferences.getInstance();
		if (images != null && urls != null) {
			String folderName = getSlideMenuFolder(context);
			if (folderName == null) {
				return false;
			}
			File slideMenuDir = new File(getWebDir(context), folderName);

			for (int i = 0; i < images.length; i++) {
				File file = new File(slideMenuDir, images[i] + ".png");
				File selectedFile = new File(slideMenuDir, images[i]
						+ "_selected.png");

				if (!(file.exists() && file.isFile() && selectedFile.exists() && selectedFile
						.isFile())) {
					return false;
				}
			}

			String imagesStringArray = null;
			String urlsStringArray = null;
			try {
				JSONArray array = new JSONArray(images);
				imagesStringArray = array.toString();
				array = new JSONArray(urls);
				urlsStringArray = array.toString();
			} catch (JSONException ex) {
				return false;
			}
			String key = "slideMenuImages";
			pref.putString(context, contentsId, key, imagesStringArray);
			key = "slideMenuUrls";
			pref.putString(context, contentsId, key, urlsStringArray);
		} else {
			String key = "slideMenuImages";
			pref.removeValue(context, contentsId, key);
			key = "slideMenuUrls";
			pref.removeValue(context, contentsId, key);
		}

		return ret;
	}

	/**
	 * A folder that is not an existing directory under the web folder is ignored without notice;
	 * null clears the stored name so "tab" is used again.
	 */
	public void setTabFolder(Context context, String tabFolder) {
		if (contentsId == null) {
			return;
		}

		if (tabFolder != null) {
			File folderDir = new File(getWebDir(context), tabFolder);
			if (!folderDir.exists() || !folderDir.isDirectory()) {
				return;
			}
			String key = "tabFolder";
			BaseAppPreferences.getInstance().putString(context, contentsId, key, tabFolder);
		} else {
			String key = "tabFolder";
			BaseAppPreferences.getInstance().removeValue(context, contentsId, key);
		}
	}

	/**
	 * Only announces the folder to in-process receivers; it does not store it, which setTabFolder
	 * does.
	 */
	public void sendTabFolder(Context context, String tabFolder) {
		Intent intent = new Intent("com.fenmero.intent.action.TAB_FOLDER");
		intent.putExtra("tabFolder", tabFolder);
		LocalBroadcastManager.getInstance(context)
				.sendBroadcast(intent);
	}

	/**
	 * The tab index and badge number go out unchecked in a local broadcast for whichever receiver
	 * draws the tab bar.
	 */
	public void sendTabBadge(Context context, int tabIndex, int tabBadgeNumber) {
		Intent intent = new Intent("com.fenmero.intent.action.TAB_BADGE");
		intent.putExtra("tabIndex", tabIndex);
		intent.putExtra("tabBadgeNumber", tabBadgeNumber);
		LocalBroadcastManager.getInstance(context)
				.sendBroadcast(intent);
	}


}
