/*
 * Hosts one AppWebView inside a fragment and connects it to the app's activity, lifecycle and
 * content configuration. newInstance packs the launch URL, launch mode, tab index and optional
 * injection script and pattern into the arguments. onCreate reads them, and onCreateView hands
 * them to the web view, picks a pull-to-refresh layout when configured and wires the slide menus.
 * Fragment lifecycle calls and app events such as connectivity, battery, keyboard, keys and
 * intents go to the web view whenever it exists. Web view callbacks come back through the client
 * listener methods to stop refreshing, pass a page to the host activity or close it.
 */
package com.fenmero.app.ui.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenmero.app.ActivityLifecycleListener;
import com.fenmero.app.IFenmeroApplication;
import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.SlideMenuItem;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.views.AppWebView;
import com.fenmero.app.ui.views.SlideMenuView;

/**
 * WebViewを保持し，アプリに統合するためのフラグメント
 */
public final class WebViewFragment extends Fragment implements ActivityLifecycleListener, SlideMenuView.OnSlideMenuClickListener,
	SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback, AppWebView.ClientListener, IWebViewFragment {

	/**
	 * Keys of the arguments bundle shared by newInstance and readArguments. The launch URL and
	 * injection entries are only written when non-null, so readArguments gets null for them
	 * otherwise.
	 */
	public static final String ARGUMENTS_STRING_BUNDLE_KEY_LAUNCH_URL = "ARGUMENTS_BUNDLE_KEY_LAUNCH_URL";
	public static final String ARGUMENTS_INT_BUNDLE_KEY_LAUNCH_MODE = "ARGUMENTS_BUNDLE_KEY_LAUNCH_MODE";
	public static final String ARGUMENTS_INT_BUNDLE_KEY_TAB_INDEX = "ARGUMENTS_BUNDLE_KEY_TAB_INDEX";
	public static final String ARGUMENTS_BOOLEAN_BUNDLE_KEY_PRELOAD = "ARGUMENTS_BUNDLE_KEY_PRELOAD";
	public static final String ARGUMENTS_STRING_BUNDLE_KEY_INJECTION_SCRIPT = "ARGUMENTS_BUNDLE_KEY_INJECTION_SCRIPT";
	public static final String ARGUMENTS_BUNDLE_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN = "ARGUMENTS_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN";

	private static final String TAG = "Fenmero_" + WebViewFragment.class.getSimpleName();

	/**
	 * Stays NORMAL until saved state or the arguments supply a mode that fromValue accepts.
	 */
	private LaunchMode launchMode = LaunchMode.NORMAL;
	private AppWebView webView;
	private String launchUrl = null;

	/**
	 * Is -1 when no tab index was given, as with the five-argument newInstance.
	 */
	private int tabIndex;
	private boolean preload = false;

	private String injectionScript;
	private Bundle injectionScriptPattern;
	/**
	 * True only from an onCreateView that found the web view until the next onDestroyView.
	 */
	private boolean viewReady = false;

	/**
	 * Set in initSlideMenus and null if the layout lacks them; updateSlideMenu shows at most one
	 * of the two.
	 */
	private SlideMenuView topSlideMenu, bottomSlideMenu;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * instance constant numeric to WebView launch mode.
	 */
	public enum LaunchMode {
		NORMAL(0),
		LAUNCHER(1),
		FIRST_TAB(2),
		OTHER_TAB(3);

		public final int value;

		LaunchMode(int value) {
			this.value = value;
		}

		/**
		 * Turns a stored int back into a constant, e.g. 2 gives FIRST_TAB while 4 throws
		 * IllegalArgumentException. readArguments catches that and keeps the previous mode;
		 * restoreState does not catch it.
		 */
		public static LaunchMode fromValue(int value) {
			switch (value) {
				case 0: return NORMAL;
				case 1: return LAUNCHER;
				case 2: return FIRST_TAB;
				case 3: return OTHER_TAB;

				default:
					throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * default constructor.
	 */
	public WebViewFragment() {
	}

	/**
	 * build new instance using specified argument values.
	 *
	 * @param context context instance.
	 * @param launchMode launch mode.
	 * @param launchUrl launch URL.
	 * @param tabIndex tab index.
	 *
	 * @return WebViewFragment instance.
	 */
	public static WebViewFragment newInstance(Context context, LaunchMode launchMode, String launchUrl,
												int tabIndex) {
		// Passes null script and pattern, so neither injection key is put into the arguments.
		return newInstance(context, launchMode, launchUrl, tabIndex, null, null);
	}

	/**
	 * build new instance using specified argument values and injection script.
	 *
	 * @param context context instance.
	 * @param launchMode launch mode.
	 * @param launchUrl launch URL.
	 * @param tabIndex tab index.
	 * @param injectionScript injection script body to evaluate.
	 * @param injectionScriptPattern pattern bundle object.
	 *
	 * @return WebViewFragment instance.
	 */
	public static WebViewFragment newInstance(Context context, LaunchMode launchMode, String launchUrl, int tabIndex,
											String injectionScript, Bundle injectionScriptPattern) {

		final Bundle arguments = new Bundle();

		if (null != launchUrl) {
			arguments.putString(ARGUMENTS_STRING_BUNDLE_KEY_LAUNCH_URL, launchUrl);
		}
		arguments.putInt(ARGUMENTS_INT_BUNDLE_KEY_LAUNCH_MODE, launchMode.value);
		arguments.putInt(ARGUMENTS_INT_BUNDLE_KEY_TAB_INDEX, tabIndex);

		if (null != injectionScript) {
			arguments.putString(ARGUMENTS_STRING_BUNDLE_KEY_INJECTION_SCRIPT, injectionScript);
		}
		if (null != injectionScriptPattern) {
			arguments.putBundle(ARGUMENTS_BUNDLE_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN, injectionScriptPattern);
		}

		// The fragment is built through Fragment.instantiate, so it uses the public no-argument
		// constructor, as framework recreation does. Its settings arrive only through the
		// arguments bundle, which onCreate reads. The instanceof check turns an unexpected type
		// into null.
		final Fragment fragment = Fragment.instantiate(context, WebViewFragment.class.getName(), arguments);
		return ((fragment instanceof WebViewFragment) ? (WebViewFragment)fragment : null);
	}


	public static WebViewFragment newInstance(Context context, LaunchMode launchMode, String launchUrl,
											  String injectionScript, Bundle injectionScriptPattern) {
		// A tab index of -1 marks the fragment as having no tab.
		return newInstance(context, launchMode, launchUrl, -1, injectionScript, injectionScriptPattern);
	}

	// destroys the web view before the fragment itself
	@Override
	public void onDestroy() {
		// The null check covers a fragment whose view was never created, because onCreateView
		// returned early.
		if (null != webView) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		this.viewReady = false;
		super.onDestroyView();
	}

	// unregisters this fragment from the application's activity lifecycle listeners
	@Override
	public void onDetach() {
		// Mirrors the registration in onActivityCreated, so the application stops delivering
		// lifecycle callbacks to a detached fragment.
		final Activity activity = getActivity();
		if (null != activity) {
			final Application application = activity.getApplication();
			if (application instanceof IFenmeroApplication) {
				final IFenmeroApplication iApplication = (IFenmeroApplication)application;
				iApplication.removeActivityLifecycleListener(this);
			}
		}
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (null != webView) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != webView) {
			webView.onResume();
		}
	}

	// loads the launch URL if nothing has been loaded yet
	@Override
	public void onStart() {
		super.onStart();
		if (null != webView) {
			// Hidden fragments skip the load here. A null URL means nothing has loaded yet, so
			// returning from the background does not reload the current page.
			if (!isHidden() && webView.getUrl() == null) {
				webView.loadUrl(launchUrl);
			}
			webView.onStart();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != webView) {
			webView.onStop();
		}
	}

	// inflates the layout (with pull-to-refresh if configured) and sets up the web view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final Context context = getContext();
		if (null == context) {
			return null;
		}

		final ContentsManager contentsManager = ContentsManager.getInstance();
		final WebContents currentContents = contentsManager.getCurrentContents(context);
		// With no current contents the config is null and the plain layout is used.
		final ContentsConfig contentsConfig = (currentContents != null) ? currentContents.getContentsConfig() : null;

		View view = null;

		// For example, pullToRefresh true selects the refresh layout; a null config or false
		// selects the plain one.
		final int layoutResource =
				((contentsConfig != null && contentsConfig.pullToRefresh) ?
						R.layout.fenmero_fragment_webview_refresh : R.layout.fenmero_fragment_webview);
		view = inflater.inflate(layoutResource, container, false);

		if (view == null) {
			return view;
		}

		// Only a SwipeRefreshLayout root gets the listener and scroll callback. Otherwise
		// swipeRefreshLayout stays null and onRefresh and onPageFinished skip it.
		if (view instanceof SwipeRefreshLayout) {
			swipeRefreshLayout = (SwipeRefreshLayout)view;
			swipeRefreshLayout.setOnRefreshListener(this);
			swipeRefreshLayout.setOnChildScrollUpCallback(this);
		}
		webView = (AppWebView) view.findViewById(R.id.fenmeroWebView);
		if (webView != null) {
			webView.setWebViewFragment(this);
			webView.setClientListener(this);
			// The injection settings are applied here because readArguments ran in onCreate,
			// before the web view existed.
			webView.setInjectionTargetUrl(launchUrl);
			webView.setInjectionScript(injectionScript);
			webView.setInjectionScriptPattern(injectionScriptPattern);
			this.viewReady = true;
		}

		// Runs even when no web view was found, so the slide menus are still set up.
		initSlideMenus(view);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (webView != null) {
			webView.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onBatteryChanged(int level, boolean isPlugged) {
		if (webView != null) {
			webView.onBatteryChanged(level, isPlugged);
		}
	}

	@Override
	public void onBackground(Activity activity) {
		if (webView != null) {
			webView.onBackground(activity);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onItemClick(SlideMenuItem item) {
		// Menu items without a URL are ignored.
		if (item.url == null) return;
		if (webView != null) {
			Context context = webView.getContext();
			ContentsManager contentsManager = ContentsManager.getInstance();
			WebContents currentContents = contentsManager.getCurrentContents(context);
			if (currentContents != null) {
				// When there are no current contents or resolveUri returns null, the raw item URL
				// is loaded unchanged.
				Uri uri = currentContents.resolveUri(context,null,item.url);
				if (uri != null) {
					webView.loadUrl(uri.toString());
					return;
				}
			}
			webView.loadUrl(item.url);
		}
	}

	@Override
	public void onPageStarted(AppWebView view, String url) {}	// nop.


	// tab fragments load their launch URL when this flag is false
	@Override
	public void onHiddenChanged(boolean isVisibleToUser) {

		super.onHiddenChanged(isVisibleToUser);
		// The argument is the framework's hidden flag, so this branch runs when the fragment
		// becomes shown. Only tab modes react: they load the launch URL on first show and call
		// onAppear on every show.
		if (!isVisibleToUser) {
			if (launchMode == LaunchMode.FIRST_TAB || launchMode == LaunchMode.OTHER_TAB) {
				if (webView != null) {
					if (webView.getUrl() == null) {
						webView.loadUrl(launchUrl);
					}
					webView.onAppear();
				}
			}
		}
	}

	public boolean handleActivityIntent(Activity activity, Intent intent) {
		// Returns false without a web view, so the caller treats the intent as unhandled.
		return ((webView != null) && webView.handleActivityIntent(activity, intent));
	}

	public boolean handleKeyEvent(KeyEvent event) {
		return ((webView != null) && this.webView.handleKeyEvent(event));
	}

	@Override
	public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
		// With scrollY 0 this returns false, so a pull starts a refresh. With scrollY 120 it
		// returns true and the gesture scrolls the page instead.
		return (null != this.webView) && (this.webView.getScrollY() > 0);
	}

	@Override
	public void onForeground(Activity activity) {
		if (webView != null) {
			webView.onForeground(activity);
		}
	}

	private void initSlideMenus(View view) {
		if (view == null) {
			return;
		}

		topSlideMenu = (SlideMenuView) view.findViewById(R.id.fenmeroSlideMenuScrollTop);
		if (topSlideMenu != null) {
			topSlideMenu.setOnSlideMenuClickListener(this);
		}

		bottomSlideMenu = (SlideMenuView) view.findViewById(R.id.fenmeroSlideMenuScrollBottom);
		if (bottomSlideMenu != null) {
			bottomSlideMenu.setOnSlideMenuClickListener(this);
		}

		// Applies the configured visibility and items right after the menu views are looked up.
		updateSlideMenu();
	}

	// registers this fragment as an activity lifecycle listener of the application
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Activity activity = getActivity();
		if (null != activity) {
			final Application application = activity.getApplication();
			if (application instanceof IFenmeroApplication) {
				final IFenmeroApplication iApplication = (IFenmeroApplication)application;
				// Paired with the removal in onDetach; applications that do not implement
				// IFenmeroApplication get no registration.
				iApplication.addActivityLifecycleListener(this);
			}
		}
	}

	@Override
	public void onPageLoaded(AppWebView view, String pageUrl) {
		// The loaded page URL is handed to the host activity with true as its second argument.
		final FragmentActivity activity = this.getActivity();
		if (!(activity instanceof BaseAppActivity)) {
			return;
		}

		final BaseAppActivity appActivity = (BaseAppActivity)activity;
		// The web view reports a page to open in a new web view (new_webview=yes); the hosting
		// activity replaces this fragment by one loading it. Ignored when the host is not a
		// BaseAppActivity.
		appActivity.loadUrlOnUiThread(pageUrl, true);
	}

	@Override
	public void onClose() {
		final FragmentActivity activity = this.getActivity();
		if (!(activity instanceof BaseAppActivity)) {
			return;
		}
		// The page closed its window: a launcher activity closes as with its close button.
		((BaseAppActivity)activity).onClose(null);
	}

	public void onRegistrationTokenReceived(String token) {
		if (null != webView) {
			webView.onRegistrationTokenReceived(token);
		}
	}

	@Override
	public void refreshSlideMenu() {
		final Activity activity = getActivity();
		if (null == activity) {
			return;
		}
		// updateSlideMenu changes views, so it is posted to the UI thread; without an activity
		// nothing happens.
		activity.runOnUiThread(() -> updateSlideMenu());
	}

	private void readArguments() {
		final Bundle arguments = this.getArguments();

		if (null == arguments) {
			return;
		}

		    // Overwrites the value restored from saved state; a missing argument sets launchUrl to
		    // null.
		    launchUrl = arguments.getString(ARGUMENTS_STRING_BUNDLE_KEY_LAUNCH_URL);
		try {
			// An invalid stored mode throws, the catch swallows it, and the mode from saved state
			// or the default is kept.
			launchMode = LaunchMode.fromValue(arguments.getInt(ARGUMENTS_INT_BUNDLE_KEY_LAUNCH_MODE));
			switch (launchMode) {
				case NORMAL  : {
					break;
				}
				case LAUNCHER  : {
					break;
				}
			}
		} catch (Exception ex) {
		}

		    // Defaults to -1 and false when the keys are absent.
		    tabIndex = arguments.getInt(ARGUMENTS_INT_BUNDLE_KEY_TAB_INDEX, -1);
		    preload = arguments.getBoolean(ARGUMENTS_BOOLEAN_BUNDLE_KEY_PRELOAD, false);
		this.injectionScript = arguments.getString(ARGUMENTS_STRING_BUNDLE_KEY_INJECTION_SCRIPT, null);
		this.injectionScriptPattern = arguments.getBundle(ARGUMENTS_BUNDLE_BUNDLE_KEY_INJECTION_SCRIPT_PATTERN);
	}

	private void updateSlideMenu() {

		final Context context = getContext();
		if (null == context) {
			return;
		}

		final ContentsManager contentsManager = ContentsManager.getInstance();
		final WebContents content = contentsManager.getCurrentContents(context);
		if (null == content) {
			return;
		}

		final ContentsConfig config = content.getContentsConfig();
		if (null == config) {
			return;
		}

		// For example, NORMAL mode with nativeSlideMenu true, nativeTabBar false and position
		// BOTTOM shows the bottom menu and hides the top one. LAUNCHER mode hides both.
		boolean useSlideMenu = ((LaunchMode.LAUNCHER != launchMode) && config.nativeSlideMenu && !config.nativeTabBar);

		SlideMenuView targetView = null;

		int topSlideMenuVisibility = View.GONE;
		int bottomSlideMenuVisibility = View.GONE;
		if (useSlideMenu) {
			// Any position other than BOTTOM, including null, uses the top menu.
			if (ContentsConfig.Position.BOTTOM == config.nativeSlideMenuPosition) {
				bottomSlideMenuVisibility = View.VISIBLE;
				targetView = bottomSlideMenu;
			} else {
				topSlideMenuVisibility = View.VISIBLE;
				targetView = topSlideMenu;
			}
		}

		if (topSlideMenu != null) {
			topSlideMenu.setVisibility(topSlideMenuVisibility);
		}

		if (bottomSlideMenu != null) {
			bottomSlideMenu.setVisibility(bottomSlideMenuVisibility);
		}

		if (null == targetView) {
			return;
		}

		// Items are built again on each call; a null result leaves the target view with its
		// earlier items.
		final SlideMenuItem[] slideMenuItems = content.createSlideMenuItems(this.getContext());

		if (null == slideMenuItems) {
			return;
		}

		targetView.setup(slideMenuItems);
	}

	private void restoreState(Bundle savedInstanceState) {

		if (null == savedInstanceState) {
			return;
		}

		          // The keys must match those written in onSaveInstanceState.
		          launchUrl = savedInstanceState.getString("LAUNCH_URL", null);
		// Unlike readArguments, an out-of-range saved mode throws here and is not caught.
		this.launchMode = LaunchMode.fromValue(savedInstanceState.getInt("LAUNCH_MODE", LaunchMode.NORMAL.value));
		          tabIndex = savedInstanceState.getInt("TAB_INDEX", -1);
		          preload = savedInstanceState.getBoolean("PRELOAD", false);
	}

	// restores saved state, then reads the fragment arguments
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Restoring first and reading arguments second lets every argument value replace the saved
		// one.
		this.restoreState(savedInstanceState);
		this.readArguments();
	}

	@Override
	public void onPageFinished(AppWebView view, String pageUrl) {
		if (null == this.swipeRefreshLayout) {
			return;
		}
		// Re-enables the gesture disabled in onRefresh and stops the spinner once any page
		// finishes.
		this.swipeRefreshLayout.setEnabled(true);
		this.swipeRefreshLayout.setRefreshing(false);
	}

	public void loadPage(String pageUrl) {
		if (null == this.webView) {
			return;
		}
		// A null pageUrl falls back to the launch URL.
		this.webView.loadUrl(null == pageUrl ? launchUrl : pageUrl);
	}

	@Override
	public void onRefresh() {

		if (null == this.webView) {
			return;
		}
		this.webView.reload();

		if (null != swipeRefreshLayout) {
			// The layout stays disabled so a second pull cannot start another reload before
			// onPageFinished re-enables it.
			this.swipeRefreshLayout.setEnabled(false);
		}
	}

	// saves the launch settings and the web view state
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putString("LAUNCH_URL", launchUrl);
		outState.putInt("LAUNCH_MODE", launchMode.value);
		outState.putInt("TAB_INDEX", tabIndex);
		outState.putBoolean("PRELOAD", preload);

		if (webView != null) {
			// The web view adds its own state to the same bundle after the launch values.
			webView.onSaveState(outState);
		}
	}

	public LaunchMode getLaunchMode() {
		return launchMode;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// This runs after onCreateView, so saved launch values replace the ones onCreate took from
		// the arguments. The web view keeps the injection target it was given earlier.
		this.restoreState(savedInstanceState);
	}

	public boolean handleBackKey() {
		// Returns false without a web view, leaving back handling to the caller.
		return (null != this.webView) ? this.webView.handleBackKey() : false;
	}

	public void onConnectivityChanged(boolean isOnline) {
		if (null != this.webView) {
			this.webView.onConnectivityChanged(isOnline);
		}
	}

	public void goBackIfPossible() {
		// At either end of the history the go-back and go-forward methods do nothing.
		if ((null != this.webView) && this.webView.canGoBack()) {
			this.webView.goBack();
		}
	}

	public void onKeyboardVisibilityChanged(boolean visible) {
		if (null != this.webView) {
			this.webView.onKeyboardVisibilityChanged(visible);
		}
	}

	public void goForwardIfPossible() {
		if ((null != this.webView) && this.webView.canGoForward()) {
			this.webView.goForward();
		}
	}

	public void reloadWebView() {
		if (null != this.webView) {
			this.webView.reload();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.webView != null) {
			// The web view gets the new configuration after the fragment has handled it.
			this.webView.handleConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (this.webView != null) {
			// Asks the web view to free memory after the fragment's own low-memory handling.
			this.webView.freeMemory();
		}
	}
}
