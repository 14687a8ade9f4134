/*
 * Loads an XML settings file into a string map of named properties, then turns each known key into
 * a typed final field, falling back to a fixed default when the key is absent or its text is not
 * recognised. The constructor must parse first, because every getter reads the shared map. When
 * reading or parsing fails the map is emptied, so every field takes its default. Per-tab settings
 * are trimmed to the configured tab count, clamped to 0–5, and shouldAutoReloadTab reads the
 * trimmed array with a bounds check.
 */
package com.fenmero.app.contents;

import android.graphics.Color;
import android.util.Xml;

import com.fenmero.app.ui.views.NavigationBarView.ToolbarPosition;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ContentsConfig {
	private static final String TAG = "Fenmero_" + ContentsConfig.class.getSimpleName();

	/**
	 * Shared by the tab bar and slide menu position settings; filled in by getPosition from
	 * case-insensitive text.
	 */
	public enum Position {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT,
	}

	/**
	 * Selected by the TARGET_BLANK key through getTargetBlankLauncher; INLINE is used when the key
	 * is missing or unknown.
	 */
	public enum TargetBlankLauncher {
		INLINE,
		WEBVIEW,
		BROWSER,
		EMBEDDED,
		NONE,
	}

	public enum StatusBarStyle {
		LIGHT,
		DARK,
	}

	/**
	 * Parser state for parseConfigFile: outside the configuration element, inside it, or inside
	 * one of its property children.
	 */
	private enum FenmeroConfigXmlParsingStage {
		XML_PARSING_STAGE_ROOT,
		XML_PARSING_STAGE_FENMERO_CONFIG,
		XML_PARSING_STAGE_FENMERO_CONFIG_PROPERTY,
	}

	// フィールド
	public final boolean navigationBar;
	public final boolean statusBar;
	public final boolean pullToRefresh;
	public final boolean screenOrientationPortrait;
	public final boolean screenOrientationLandscape;
	public final boolean resumeReload;
	public final boolean keepScreenOn;

	public final boolean webViewBounces;
	public final boolean webViewBack;
	public final boolean webViewHardwareBackButton;
	public final String webViewUserAgent;
	public final boolean webviewCorsSetting;

	public final boolean nativeTabBar;
	/**
	 * Holds the raw configured value without clamping, so it can exceed the length of
	 * nativeTabUrls and the per-tab arrays, which hold at most five entries.
	 */
	public final int nativeTabCount;
	public final String nativeTabDefaultUrl;
	public final String[] nativeTabUrls;
	public final Position nativeTabPosition;
	public final int nativeTabHeight;
	public final boolean nativeTabTapReload;
	public final boolean nativeTabDefaultPreload;
	public final boolean[] nativeTabPreload;
	public final int nativeTabBadgeTextColor;
	public final boolean[] nativeTabAutoReload;

	public final boolean nativeSlideMenu;
	public final Position nativeSlideMenuPosition;
	public final int nativeSlideMenuWidth;
	public final int nativeSlideMenuHeight;
	public final int nativeSlideMenuDefaultCount;
	public final String[] nativeSlideMenuDefaultImages;
	public final String[] nativeSlideMenuDefaultUrls;
	public final boolean nativeSlideMenuDefaultReset;

	public final boolean googleAnalyticsTracking;
	public final String googleAnalyticsTrackingId;
	public final long googleAnalyticsDispatchPeriod;
	public final boolean mediaPlaybackRequiresUserAction;

	public final StatusBarStyle statusBarStyle;
	public final boolean systemUiNavigationBar;
	public final boolean systemUiKeepImmersive;
	public final boolean statusBarOverlay;

	public final int nativeTabBackgroundColor;
	public final String beaconConfigFilename;
	public final boolean remoteWebViewDebug;
	public final boolean confirmOnExit;
	public final TargetBlankLauncher targetBlankLauncher;
	
	public final ToolbarPosition defaultNavigationBarPosition;
	public final boolean legacyUserAgent;
	
	/**
	 * Filled only by parseConfigFile and read by every getter; the constructor reads it after
	 * parsing, so each field reflects this file alone.
	 */
	private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());

	// コンストラクタ
	ContentsConfig(File xmlFile) {
		// Must run before any field is set; its boolean result is not checked, so a failed parse
		// just leaves an empty map and every field gets its default.
		parseConfigFile(xmlFile);

		// 各設定の値をセット
		this.navigationBar = getBoolean("NAVIGATION_BAR", true);
		this.statusBar = getBoolean("STATUS_BAR", true);
		this.pullToRefresh = getBoolean("PULL_TO_REFRESH", true);
		this.screenOrientationPortrait = getBoolean("SCREEN_ORIENTATION_PORTRAIT", true);
		this.screenOrientationLandscape = getBoolean("SCREEN_ORIENTATION_LANDSCAPE", true);
		this.resumeReload = getBoolean("RESUME_RELOAD", false);
		this.keepScreenOn = getBoolean("KEEP_SCREEN_ON", false);
		this.webViewBounces = getBoolean("WEBVIEW_BOUNCES", true);
		this.webViewBack = getBoolean("WEBVIEW_BACK", true);
		this.webViewHardwareBackButton = getBoolean("WEBVIEW_HARDWARE_BACK_BUTTON", true);
		// Null when the key is absent; no default string is supplied.
		this.webViewUserAgent = properties.get("WEBVIEW_USER_AGENT");
		this.webviewCorsSetting = getBoolean("WEBVIEW_CORS_SETTING", false);

		this.nativeTabBar = getBoolean("NATIVE_TAB_BAR", false);
		this.nativeTabCount = getInt("NATIVE_TAB_COUNT", 0);
		this.nativeTabDefaultUrl = properties.get("NATIVE_TAB_DEFAULT_URL");
		// Tabs without their own NATIVE_TAB_URLn use the default URL, or an empty string when that
		// is also missing.
		String nativeTabDefaultUrlStr = (this.nativeTabDefaultUrl != null) ? this.nativeTabDefaultUrl : "";
		List<String> nativeTabUrlsList = new ArrayList<String>(Arrays.asList(new String[]{
			getString("NATIVE_TAB_URL1", nativeTabDefaultUrlStr),
			getString("NATIVE_TAB_URL2", nativeTabDefaultUrlStr),
			getString("NATIVE_TAB_URL3", nativeTabDefaultUrlStr),
			getString("NATIVE_TAB_URL4", nativeTabDefaultUrlStr),
			getString("NATIVE_TAB_URL5", nativeTabDefaultUrlStr),
		}));
		// Keeps only the first n entries, with n clamped to 0–5: a count of 3 keeps URL1–URL3, 7
		// keeps all five, and 0 or -2 removes every entry.
		nativeTabUrlsList.subList(((this.nativeTabCount <= 5) ? ((this.nativeTabCount >= 0) ? this.nativeTabCount : 0) : 5), nativeTabUrlsList.size()).clear();
		// A count of zero or less stores null rather than an empty array, so callers must check
		// for null.
		this.nativeTabUrls = (nativeTabUrlsList.size() > 0) ? nativeTabUrlsList.toArray(new String[nativeTabUrlsList.size()]) : null;
		this.nativeTabPosition = getPosition("NATIVE_TAB_POSITION", DEFAULT_NATIVE_TAB_POSITION);
		this.nativeTabHeight = getInt("NATIVE_TAB_HEIGHT", 40);
		this.nativeTabTapReload = getBoolean("NATIVE_TAB_TAP_RELOAD", false);
		this.nativeTabDefaultPreload = getBoolean("NATIVE_TAB_DEFAULT_PRELOAD", false);
		List<Boolean> nativeTabPreloadList = new ArrayList<Boolean>(Arrays.asList(new Boolean[]{
			getBoolean("NATIVE_TAB_PRELOAD1", false),
			getBoolean("NATIVE_TAB_PRELOAD2", false),
			getBoolean("NATIVE_TAB_PRELOAD3", false),
			getBoolean("NATIVE_TAB_PRELOAD4", false),
			getBoolean("NATIVE_TAB_PRELOAD5", false),
		}));
		nativeTabPreloadList.subList(((this.nativeTabCount <= 5) ? ((this.nativeTabCount >= 0) ? this.nativeTabCount : 0) : 5), nativeTabPreloadList.size()).clear();
		// Trimmed the same way as the URLs, then unboxed into a primitive array whose index
		// matches the tab number minus one.
		this.nativeTabPreload = (nativeTabPreloadList.size() > 0) ? new boolean[nativeTabPreloadList.size()] : null;
		if(this.nativeTabPreload != null) {
			for(int i = 0; i < nativeTabPreloadList.size(); i++) {
				this.nativeTabPreload[i] = nativeTabPreloadList.get(i);
			}
		}
		this.nativeTabBadgeTextColor = getColor("NATIVE_TAB_BADGE_TEXT_COLOR", DEFAULT_NATIVE_TAB_BADGE_TEXT_COLOR);
		List<Boolean> nativeTabAutoReloadList = new ArrayList<Boolean>(Arrays.asList(new Boolean[]{
			getBoolean("NATIVE_TAB_AUTO_RELOAD1", false),
			getBoolean("NATIVE_TAB_AUTO_RELOAD2", false),
			getBoolean("NATIVE_TAB_AUTO_RELOAD3", false),
			getBoolean("NATIVE_TAB_AUTO_RELOAD4", false),
			getBoolean("NATIVE_TAB_AUTO_RELOAD5", false),
		}));
		nativeTabAutoReloadList.subList(((this.nativeTabCount <= 5) ? ((this.nativeTabCount >= 0) ? this.nativeTabCount : 0) : 5), nativeTabAutoReloadList.size()).clear();
		// shouldAutoReloadTab depends on this array being null or at most the clamped tab count
		// long.
		this.nativeTabAutoReload = (nativeTabAutoReloadList.size() > 0) ? new boolean[nativeTabAutoReloadList.size()] : null;
		if(this.nativeTabAutoReload != null) {
			for(int i = 0; i < nativeTabAutoReloadList.size(); i++) {
				this.nativeTabAutoReload[i] = nativeTabAutoReloadList.get(i);
			}
		}

		this.nativeSlideMenu = getBoolean("NATIVE_SLIDE_MENU", false);
		this.nativeSlideMenuPosition = getPosition("NATIVE_SLIDE_MENU_POSITION", DEFAULT_NATIVE_SLIDE_MENU_POSITION);
		this.nativeSlideMenuWidth = getInt("NATIVE_SLIDE_MENU_WIDTH", 80);
		this.nativeSlideMenuHeight = getInt("NATIVE_SLIDE_MENU_HEIGHT", 40);
		this.nativeSlideMenuDefaultCount = getInt("NATIVE_SLIDE_MENU_DEFAULT_COUNT", 0);
		String nativeSlideMenuDefaultImages = properties.get("NATIVE_SLIDE_MENU_DEFAULT_IMAGES");
		// Split on commas without trimming, so "a.png, b.png" yields " b.png" with a leading
		// space; the entry count is not compared with nativeSlideMenuDefaultCount.
		this.nativeSlideMenuDefaultImages = (nativeSlideMenuDefaultImages != null) ? nativeSlideMenuDefaultImages.split(",") : null;
		String nativeSlideMenuDefaultUrls = properties.get("NATIVE_SLIDE_MENU_DEFAULT_URLS");
		this.nativeSlideMenuDefaultUrls = (nativeSlideMenuDefaultUrls != null) ? nativeSlideMenuDefaultUrls.split(",") : null;
		this.nativeSlideMenuDefaultReset = getBoolean("NATIVE_SLIDE_MENU_DEFAULT_RESET", false);

		this.googleAnalyticsTracking = getBoolean("GOOGLE_ANALYTICS_TRACKING", false);
		this.googleAnalyticsTrackingId = properties.get("GOOGLE_ANALYTICS_TRACKING_ID");
		this.googleAnalyticsDispatchPeriod = getLong("GOOGLE_ANALYTICS_DISPATCH_PERIOD", 30L);
		this.mediaPlaybackRequiresUserAction = getBoolean("MEDIA_PLAYBACK_REQUIRES_USER_ACTION", false);

		this.statusBarStyle = getStatusBarStyle("STATUS_BAR_STYLE", DEFAULT_STATUS_BAR_STYLE);
		this.systemUiNavigationBar = getBoolean("SYSTEM_UI_NAVIGATION_BAR", true);
		this.systemUiKeepImmersive = getBoolean("SYSTEM_UI_KEEP_IMMERSIVE", false);
		this.statusBarOverlay = getBoolean("STATUS_BAR_OVERLAY", false);
		this.nativeTabBackgroundColor = getColor("NATIVE_TAB_BACKGROUND_COLOR", DEFAULT_NATIVE_TAB_BACKGROUND_COLOR);
		this.beaconConfigFilename = properties.get("BEACON_CONFIG_FILENAME");
		this.remoteWebViewDebug = getBoolean("REMOTE_WEBVIEW_DEBUG", false);
		this.confirmOnExit = getBoolean("CONFIRM_ON_EXIT", true);
		this.targetBlankLauncher = getTargetBlankLauncher("TARGET_BLANK", DEFAULT_TARGET_BLANK_LAUNCHER);
		this.defaultNavigationBarPosition = getToolbarPosition("DEFAULT_NAVIGATION_BAR_POSITION", DEFAULT_TOOLBAR_POSITION);
		this.legacyUserAgent = getBoolean("LEGACY_USER_AGENT", true);
	}
	
	// Default Values
	private static final Position DEFAULT_NATIVE_TAB_POSITION = Position.BOTTOM; 
	/**
	 * Static constants are initialised when the class loads, before any constructor runs, so their
	 * use in the constructor above is valid despite being declared later.
	 */
	private static final int DEFAULT_NATIVE_TAB_BACKGROUND_COLOR = Color.rgb(127, 127, 127);
	private static final int DEFAULT_NATIVE_TAB_BADGE_TEXT_COLOR = Color.rgb(255, 255, 255);
	private static final Position DEFAULT_NATIVE_SLIDE_MENU_POSITION = Position.LEFT;
	private static final StatusBarStyle DEFAULT_STATUS_BAR_STYLE = StatusBarStyle.LIGHT;
	private static final TargetBlankLauncher DEFAULT_TARGET_BLANK_LAUNCHER = TargetBlankLauncher.INLINE;
	private static final ToolbarPosition DEFAULT_TOOLBAR_POSITION = ToolbarPosition.BOTTOM;
	

	// プライベートなメソッド群
	private boolean getBoolean(String key, boolean def) {
		// Boolean.valueOf yields true only for "true" in any case; any other present text, such as
		// "yes" or " true" with spaces, gives false rather than the default, so for a key
		// defaulting to true, "yes" turns it off.
		String value = properties.get(key);
		Boolean result = (value != null) ? Boolean.valueOf(value) : null;
		return (result != null) ? result : def;
	}

	private int getInt(String key, int def) {
		String value = properties.get(key);
		// Parsed in base 10 with no catch, so text with surrounding whitespace or non-digits
		// throws NumberFormatException out of the constructor; stored values are untrimmed element
		// text.
		Integer result = (value != null) ? Integer.valueOf(value, 10) : null;
		return (result != null) ? result : def;
	}

	private long getLong(String key, long def) {
		String value = properties.get(key);
		Long result = (value != null) ? Long.valueOf(value, 10) : null;
		return (result != null) ? result : def;
	}

	private int getColor(String key, int def) {
		String value = properties.get(key);
		int result = def;
		try {
			// Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and a set of colour
			// names; anything else throws IllegalArgumentException, which is caught so the default
			// is returned.
			Integer color = (value != null) ? Color.parseColor(value) : null;
			result = (color != null) ? color : result;
		} catch(IllegalArgumentException e) {
		}
		return result;
	}

	private Position getPosition(String key, Position def) {
		String value = properties.get(key);
		// A missing key gives a null value, which matches none of the words, so the default is
		// used; unrecognised text falls back the same way.
		Position position =
			("top".equalsIgnoreCase(value)) ? Position.TOP :
			("bottom".equalsIgnoreCase(value)) ? Position.BOTTOM :
			("left".equalsIgnoreCase(value)) ? Position.LEFT :
			("right".equalsIgnoreCase(value)) ? Position.RIGHT :
			null;
		return (position != null) ? position : def;
	}

	private StatusBarStyle getStatusBarStyle(String key, StatusBarStyle def) {
		String value = properties.get(key);
		StatusBarStyle style =
			("light".equalsIgnoreCase(value)) ? StatusBarStyle.LIGHT :
			("dark".equalsIgnoreCase(value)) ? StatusBarStyle.DARK :
			null;
		return (style != null) ? style : def;
	}

	private TargetBlankLauncher getTargetBlankLauncher(String key, TargetBlankLauncher def) {
		String value = properties.get(key);
		// Same lookup pattern as getPosition: case-insensitive match against each launcher name,
		// otherwise the default.
		TargetBlankLauncher launcher =
			("inline".equalsIgnoreCase(value)) ? TargetBlankLauncher.INLINE :
			("webview".equalsIgnoreCase(value)) ? TargetBlankLauncher.WEBVIEW :
			("browser".equalsIgnoreCase(value)) ? TargetBlankLauncher.BROWSER :
			("embedded".equalsIgnoreCase(value)) ? TargetBlankLauncher.EMBEDDED :
			("none".equalsIgnoreCase(value)) ? TargetBlankLauncher.NONE :
			null;
		return (launcher != null) ? launcher : def;
	}

	private ToolbarPosition getToolbarPosition(String key, ToolbarPosition def) {
		String value = properties.get(key);
		// ToolbarPosition values come from the navigation bar view; only these four words are
		// recognised.
		ToolbarPosition position =
			("top".equalsIgnoreCase(value)) ? ToolbarPosition.TOP :
			("bottom".equalsIgnoreCase(value)) ? ToolbarPosition.BOTTOM :
			("none".equalsIgnoreCase(value)) ? ToolbarPosition.NONE :
			("hidden".equalsIgnoreCase(value)) ? ToolbarPosition.HIDDEN :
			null;
		return (position != null) ? position : def;
	}

	private String getString(String key, String def) {
		// Only a missing key yields the default; an empty property element stores "" and that
		// empty string is returned instead.
		String result = properties.get(key);
		return (result != null) ? result : def;
	}

	private boolean parseConfigFile(File xmlFile) {
		boolean isSuccessful = true;
		
		// Starts from an empty map so only entries from this file remain.
		properties.clear();
		
		FileReader reader = null;
		try {
			reader = new FileReader(xmlFile);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);

			String propertyName = null;
			StringBuilder propertyValue = null;
			FenmeroConfigXmlParsingStage stage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_ROOT;
			// Tracks nesting with a three-level stage so that only property elements directly
			// inside fenmero-configuration are read. Property tags elsewhere are ignored, and a
			// second fenmero-configuration element is read again after the first closes.
			for(int event = parser.getEventType(); XmlPullParser.END_DOCUMENT != event; event = parser.next()) {
				switch(event) {
				case XmlPullParser.START_TAG: {
					// Tag names are trimmed and compared case-insensitively, so "Property" and
					// "PROPERTY" also match.
					final String tagName = parser.getName().trim();
					switch(stage) {
					case XML_PARSING_STAGE_ROOT:
						if("fenmero-configuration".equalsIgnoreCase(tagName)) {
							stage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_FENMERO_CONFIG;
						}
						break;
					case XML_PARSING_STAGE_FENMERO_CONFIG:
						if("property".equalsIgnoreCase(tagName)) {
							stage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_FENMERO_CONFIG_PROPERTY;
							// Attribute lookup uses no namespace; a property without a name
							// attribute still collects text, but it is dropped when the element
							// closes.
							propertyName = parser.getAttributeValue(null, "name");
							// A new builder per property; its being non-null is what lets text
							// events append to it.
							propertyValue = new StringBuilder();
						}
						break;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					String text = parser.getText();
					// Text can arrive in several events for one element, so pieces are appended;
					// whitespace and newlines inside the element are kept as part of the value.
					if(text != null && propertyValue != null) {
						propertyValue.append(text);
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					switch(stage) {
					// Any end tag at this stage, including one of an unrelated child element,
					// drops back to the root stage, so later property tags are not read until
					// fenmero-configuration starts again.
					case XML_PARSING_STAGE_FENMERO_CONFIG:
						stage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_ROOT;
						break;
					// The first end tag seen in this stage closes the property, so a child element
					// inside a property ends it early and only text before that child is kept.
					case XML_PARSING_STAGE_FENMERO_CONFIG_PROPERTY:
						if(propertyValue != null) {
							String valueStr = propertyValue.toString();
							if(propertyName != null) {
								// A repeated property name overwrites the earlier entry, so the
								// last occurrence in the file wins.
								properties.put(propertyName, valueStr);
								propertyName = null;
							}
							// Cleared even when the name was missing, so stray text after the
							// element is not appended to it.
							propertyValue = null;
						}
						stage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_FENMERO_CONFIG;
						break;
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
			}
		} catch(XmlPullParserException e) {
			// Entries already read before the error are discarded too, so a partly valid file
			// gives all defaults rather than a mix.
			properties.clear();
			isSuccessful = false;
		} catch(IOException e) {
			properties.clear();
			isSuccessful = false;
		} finally {
			// Closed in finally on every path; a failure while closing is ignored and does not
			// change the result.
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
				}
			}
		}

		return isSuccessful;
	}

	// パブリックなメソッド群
	public boolean shouldAutoReloadTab(int index) {
		// Returns false when no tabs are configured, for a negative index, or past the clamped
		// count: with a count of 3, index 3 gives false and index 2 returns the AUTO_RELOAD3
		// setting.
		return this.nativeTabAutoReload != null && index >= 0 && index < this.nativeTabAutoReload.length && this.nativeTabAutoReload[index];
	}
	
}
