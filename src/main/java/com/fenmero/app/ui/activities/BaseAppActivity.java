/*
 * Hosts the app's web pages in one activity. It starts with an optional splash screen and makes
 * sure downloaded web contents are present and current, then shows them in one WebView fragment or
 * in one fragment per native tab. A bound ContentsUpdateService drives the contents lifecycle, and
 * its local broadcasts move contentsState through checking, download and extraction to loaded.
 * Launch intents and local broadcasts set the launch mode, start URL, toolbar and tab. Key,
 * battery, connectivity and activity-result events are passed to the page of the current tab. The
 * splash, loader and page fragments are only added while the started flag, true between onStart
 * and onStop, is set.
 */
package com.fenmero.app.ui.activities;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.IFenmeroApplication;
import com.fenmero.app.R;
import com.fenmero.app.addon.googleplayservices.SecurityProviderUpdaterListener;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.api.core.ApiKeyEvent;
import com.fenmero.app.api.core.ApiManager;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.contents.TabBarItem;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.network.NetworkConnectivityCallback;
import com.fenmero.app.network.NetworkConnectivityManager;
import com.fenmero.app.notification.BaseAppNotification;
import com.fenmero.app.ui.fragments.AlertDialogFragment;
import com.fenmero.app.ui.fragments.ContentsLoaderFragment;
import com.fenmero.app.ui.fragments.SplashScreenFragment;
import com.fenmero.app.ui.fragments.WebViewFragment;
import com.fenmero.app.ui.views.AdsView;
import com.fenmero.app.ui.views.IAdsView;
import com.fenmero.app.ui.views.NativeTabBarView;
import com.fenmero.app.ui.views.NavigationBarView;
import com.fenmero.app.ui.views.NavigationBarView.ToolbarPosition;
import com.fenmero.app.utilities.PermissionUtility;
import com.fenmero.app.utilities.UrlUtility;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the click listener of the navigation bars and the native tab bar, and as the
 * connectivity callback, so those views and the network manager report straight back to this
 * activity.
 */
public class BaseAppActivity
    extends AppCompatActivity
    implements View.OnSystemUiVisibilityChangeListener,
               NavigationBarView.OnNavigationBarItemClickListener,
               NativeTabBarView.OnNativeTabBarButtonClickListener,
               SecurityProviderUpdaterListener,
               NetworkConnectivityCallback
{

    private static final String TAG = "Fenmero_" + BaseAppActivity.class.getSimpleName();

    public static final String ACTION_GCM_REGISTRATION_TOKEN_RECEIVED = "ACTION_GCM_REGISTRATION_TOKEN_RECEIVED";
    /**
     * Action of an intent opened from a notification; in NORMAL mode handleLaunchIntent then skips
     * the data URI check and reads the url extra instead.
     */
    public static final String ACTION_NOTIFICATION = "com.fenmero.app.action.NOTIFICATION";
    /**
     * The actions from INTENT_ACTION_LAUNCHER to INTENT_ACTION_LOAD_URL are the local broadcasts
     * launchReceiver is registered for; the file chooser action is matched by fileChooserReceiver.
     */
    public static final String INTENT_ACTION_LAUNCHER = "com.fenmero.intent.action.LAUNCHER";
    public static final String INTENT_ACTION_CLOSE_LAUNCHER = "com.fenmero.intent.action.CLOSE_LAUNCHER";
    public static final String INTENT_ACTION_FIRST_TAB = "com.fenmero.intent.action.FIRST_TAB";
    public static final String INTENT_ACTION_OTHER_TAB = "com.fenmero.intent.action.OTHER_TAB";
    public static final String INTENT_ACTION_SET_TAB_BADGE = "com.fenmero.intent.action.TAB_BADGE";
    public static final String INTENT_ACTION_SET_TAB_FOLDER = "com.fenmero.intent.action.TAB_FOLDER";
    public static final String INTENT_ACTION_LOAD_URL = "com.fenmero.intent.action.LOAD_URL";
    public static final String INTENT_ACTION_SHOW_FILE_CHOOSER = "com.fenmero.intent.action.SHOW_FILE_CHOOSER";

    /**
     * Extra keys read from launch intents and launchReceiver broadcasts. Tab indices in them count
     * from 1, which is why onTabIntent and onTabBadge subtract one.
     */
    public static final String INTENT_INT_EXTRA_KEY_TAB_INDEX = "tabIndex";
    public static final String INTENT_INT_EXTRA_KEY_TOOLBAR_POSITION = "toolbarPosition";
    public static final String INTENT_INT_EXTRA_KEY_TOOLBAR_COLOR = "toolbarColor";
    public static final String INTENT_INT_EXTRA_KEY_TAB_BADGE_NUMBER = "tabBadgeNumber";
    public static final String INTENT_STRING_EXTRA_KEY_TAB_FOLDER = "tabFolder";
    /**
     * The two injection extras are only read when this activity is not exported, as
     * handleLaunchIntent checks.
     */
    public static final String INTENT_STRING_EXTRA_KEY_INJECTION_SCRIPT = "injectionScript";
    public static final String INTENT_BUNDLE_EXTRA_KEY_INJECTION_SCRIPT_PATTERNS = "injectionScriptPatterns";
    public static final String INTENT_INT_EXTRA_KEY_LAUNCH_MODE = "launchMode";
    public static final String INTENT_STRING_EXTRA_KEY_URL = "url";
    public static final String INTENT_STRING_EXTRA_KEY_START_PARAM = "start_param";

    /**
     * Value of the start_param extra that lets the url extra replace the chosen start URL, once
     * allowedLaunchUrl accepts it.
     */
    public static final String INTENT_STRING_EXTRA_VALUE_FROM_NOTIFICATION = "FromNotification";

    public static final String INTENT_STRING_EXTRA_REGISTRATION_TOKEN = "REGISTRATION_TOKEN";

    /**
     * Integer forms of the launch modes, the same numbers as LaunchMode.value, as used in the
     * launchMode extra.
     */
    public static final int LAUNCH_MODE_NORMAL = 0;
    public static final int LAUNCH_MODE_LAUNCHER = 1;
    public static final int LAUNCH_MODE_FIRST_TAB = 2;
    public static final int LAUNCH_MODE_OTHER_TAB = 3;

    /**
     * onActivityResult branches on the first two codes; permission results arrive in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_SHOW_FILE_CHOOSER = 65535;
    public static final int REQUEST_CODE_SECURITY_PROVIDER_UPDATER_ERROR_DIALOG = 65534;
    public static final int REQUEST_CODE_REQUEST_PERMISSIONS = 65533;

    /**
     * Set only when the Application implements the application interface; it reports whether the
     * splash was already shown and how long it lasts. While null, the splash is skipped and the
     * screen starts as MAIN_SCREEN.
     */
    private IFenmeroApplication fenmeroApplication = null;
    private ScreenState screenState = ScreenState.BOOT_SCREEN;
    /**
     * advanceContentsState only shows contents from NOT_LOADED, and the update handlers compare
     * this value before extracting, so it tells them whether a check or download was started here.
     */
    private ContentsState contentsState = ContentsState.CONTENTS_STATE_NOT_LOADED;
    
    /**
     * Replaced by each launch intent handled. Any mode but NORMAL turns off native tabs and the
     * contents service binding, and shows the close button on the navigation bars.
     */
    protected LaunchMode launchMode = LaunchMode.NORMAL;

    /**
     * onActivityResult hands a file chooser result to whichever of these two callbacks is set,
     * then clears it so each callback receives one answer.
     */
    public static ValueCallback<Uri[]> sFilePathCallback = null;
    public static ValueCallback<Uri> sUploadFile = null;

    /**
     * URL the next created page fragment opens. showWebViewFragment and showNativeTabs set it back
     * to null once used, so it reaches one fragment only.
     */
    private String startUrl = null;
    /**
     * True when onCreate found no contents; showContents then reruns handleLaunchIntent so the
     * launch URL can be checked against the new whitelist.
     */
    private boolean launchIntentBeforeContents = false;
    private String injectionScript = null;
    private Bundle injectionScriptPatterns = null;
    private NavigationBarView navigationBarTop;
    private NavigationBarView navigationBarBottom;
    private NativeTabBarView nativeTabBarTop;
    private NativeTabBarView nativeTabBarBottom;
    /**
     * True only between onStart and onStop; fragment additions and the contents flow return early
     * while it is false.
     */
    private boolean started = false;
    /**
     * True between onResume and onPause; the update and exit dialogs are only shown while it is
     * set.
     */
    private boolean resumed = false;
    private boolean securityProviderErrorShown = false;
    /**
     * Position from the launch intent; in NORMAL mode updateNavigationBars replaces it with the
     * config's choice.
     */
    private ToolbarPosition toolbarPosition = ToolbarPosition.NONE;
    /**
     * Integer.MAX_VALUE is what the intent yields without a color extra; it is handed to both
     * navigation bars as it is.
     */
    private int toolbarColor = Integer.MAX_VALUE;
    /**
     * Zero-based index of the shown tab; saved in onSaveInstanceState and read back in
     * restoreState.
     */
    private int currentTabIndex = 0;
    /**
     * Lets one permission request run at a time: requestPermissions claims it and
     * onRequestPermissionsResult releases it.
     */
    private final AtomicBoolean permissionRequestPending = new AtomicBoolean(false);
    /**
     * The pending splash timer task; non-null also means delayShowMainScreen has already scheduled
     * one.
     */
    @Nullable
    private Runnable splashRunnable = null;

    /**
     * Posts splashRunnable after the splash timeout and has its callbacks removed by cancelSplash.
     */
    private final MyHandler handler = new MyHandler(this);

    /**
     * Binder of the update service, null until bound and again after unbinding or a disconnect.
     */
    @Nullable
    private ContentsUpdateService.ServiceBinder contentsService = null;

	/**
	 * Once bound, the binder is stored before onServiceReady so the contents flow it starts can
	 * call the service. A disconnect only drops the binder; the check and extract steps then
	 * return early, as they test it for null.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            contentsService = (ContentsUpdateService.ServiceBinder) binder;
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            contentsService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) { }
	};

    /**
     * Starts the chooser intent carried in the intent extra for a result, so onActivityResult can
     * pass the picked file to the waiting WebView callback.
     */
    private final BroadcastReceiver fileChooserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmero.intent.action.SHOW_FILE_CHOOSER".equals(action)) {
                Intent chooserIntent = intent.getParcelableExtra("intent");
                startActivityForResult(chooserIntent, REQUEST_CODE_SHOW_FILE_CHOOSER);
            }
        }
    };

    /**
     * Dispatches the local launch, tab, badge, folder and URL broadcasts. The launcher action is
     * accepted but does nothing, and both tab actions share onTabIntent.
     */
    private final BroadcastReceiver launchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (INTENT_ACTION_LAUNCHER.equals(action)) {  // nothing to do
            } else if( INTENT_ACTION_CLOSE_LAUNCHER.equals(action) ){
                onCloseLauncher(intent);
	        } else if( INTENT_ACTION_FIRST_TAB.equals(action) ){
                onTabIntent(intent);
            } else if( INTENT_ACTION_OTHER_TAB.equals(action) ){
                onTabIntent(intent);
	        } else if( INTENT_ACTION_SET_TAB_BADGE.equals(action) ){
                onTabBadge(intent);
	        } else if( INTENT_ACTION_SET_TAB_FOLDER.equals(action) ){
                onTabFolder(intent);
	        } else if( INTENT_ACTION_LOAD_URL.equals(action) ){
                onLoadUrlIntent(intent);
            }
        }
    };

    /**
     * Registered in onStart and removed in onStop; of the battery and power actions, only
     * ACTION_BATTERY_CHANGED reaches the page, through onBatteryChanged.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( Intent.ACTION_BATTERY_CHANGED.equals( action )){
                onBatteryChanged(intent);
            } else if(Intent.ACTION_BATTERY_LOW.equals( action )){
                onBatteryLow(intent);
            } else if(Intent.ACTION_BATTERY_OKAY.equals( action )){
                onBatteryOkay(intent);
            } else if(Intent.ACTION_POWER_CONNECTED.equals( action )){
                onPowerConnected(intent);
            } else if(Intent.ACTION_POWER_DISCONNECTED.equals( action )) {
                onPowerDisconnected(intent);
            } else if(Intent.ACTION_POWER_USAGE_SUMMARY.equals( action )){
                onPowerUsage(intent);
            }
        }};

    /**
     * Passes a registration token carried by its broadcast on to the current page.
     */
    private final BroadcastReceiver gcmTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_GCM_REGISTRATION_TOKEN_RECEIVED.equals(action)) {
                onGcmTokenReceived(intent);
            }
        }
    };

    // =============================================================================================
    //
    // Contents update check / download / extract feature
    //
    // =============================================================================================
    private enum ContentsState {
        /**
         * The numbers follow the order of the update flow and are what fromValue maps back to a
         * state.
         */
        CONTENTS_STATE_NOT_LOADED        (0),
        CONTENTS_STATE_CHECK_NEW_VERSION (1),
        CONTENTS_STATE_DOWNLOAD          (2),
        CONTENTS_STATE_DECRYPT           (3),
        CONTENTS_STATE_EXTRACTING        (4),
        CONTENTS_STATE_VALIDATION        (5),
        CONTENTS_STATE_LOADED            (6),
        CONTENTS_STATE_RUNNING           (7);

        public final int value;

        ContentsState(int value) {
            this.value = value;
        }

        /**
         * Any number outside 0 to 7 throws IllegalArgumentException.
         */
        static ContentsState fromValue(int value) {
            switch (value) {
                case 0:
                    return CONTENTS_STATE_NOT_LOADED;
                case 1:
                    return CONTENTS_STATE_CHECK_NEW_VERSION;
                case 2:
                    return CONTENTS_STATE_DOWNLOAD;
                case 3:
                    return CONTENTS_STATE_DECRYPT;
                case 4:
                    return CONTENTS_STATE_EXTRACTING;
                case 5:
                    return CONTENTS_STATE_VALIDATION;
                case 6:
                    return CONTENTS_STATE_LOADED;
                case 7:
                    return CONTENTS_STATE_RUNNING;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Id of the contents shown when a download started. After the new contents extract under
     * another id, its preferences are copied over, it is deleted, and this field is cleared.
     */
    private String previousContentsId = null;

    /**
     * Registered by checkContentsUpdate and removed through unregisterContentsUpdateReceiver when
     * the check or download ends.
     */
    private class ContentsUpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE.equals(action)) {
                onContentsUpdate(intent);
            }
        }
    }

    /**
     * Registered by extractContents and removed when extraction reports EXTRACTED or CANCELLED.
     */
    private class ContentsExtractingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT.equals(action)) {
                onContentsExtract(intent);
            }
        }
    }

    /**
     * Each field is null whenever its receiver is not registered, which lets the register and
     * unregister helpers test it.
     */
    @Nullable
    private ContentsUpdateBroadcastReceiver contentsUpdateReceiver = null;
    @Nullable
    private ContentsExtractingBroadcastReceiver contentsExtractReceiver = null;

    /**
     * Unknown numbers map to UNKNOWN instead of throwing, so a bad launchMode extra gives a mode
     * that is neither NORMAL nor LAUNCHER.
     */
    enum LaunchMode {
        NORMAL      ( 0 ),
        LAUNCHER    ( 1 ),
        FIRST_TAB   ( 2 ),
        OTHER_TAB   ( 3 ),
        UNKNOWN     (-1 );

        final int value;

        LaunchMode(int value){
            this.value = value;
        }

        static LaunchMode fromValue(int value){
            switch ( value ){
                case 0: return LaunchMode.NORMAL;
                case 1: return LaunchMode.LAUNCHER;
                case 2: return LaunchMode.FIRST_TAB;
                case 3: return LaunchMode.OTHER_TAB;
                default: return LaunchMode.UNKNOWN;
            } 
        }
    }

    // =============================================================================================
    //
    // 画面の表示状態
    //
    // =============================================================================================
    private enum ScreenState {
        /**
         * BOOT_SCREEN is also the value after a splash is cancelled in onStop; MAIN_SCREEN once
         * the splash is done or skipped.
         */
        BOOT_SCREEN   (0),
        SPLASH_SCREEN (1),
        MAIN_SCREEN   (2);

        final int value;

        ScreenState(int value) {
            this.value = value;
        }

        /**
         * Any number outside 0 to 2 throws IllegalArgumentException, which restoreState does not
         * catch.
         */
        static ScreenState fromValue(int value) {
            switch (value) {
                case 0:
                    return BOOT_SCREEN;
                case 1:
                    return SPLASH_SCREEN;
                case 2:
                    return MAIN_SCREEN;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    // =============================================================================================
    //
    // Public interfaces
    //
    // =============================================================================================
    public interface RequestPermissionsResultCallback {
        /**
         * Receives the permissions and grant results of the single pending request, together with
         * this activity.
         */
        void onPermissionsResult(BaseAppActivity activity, String[] permissions, int[] grantResults);
    }
    /**
     * Held weakly, so the callback object is not kept alive by the activity; if it was collected
     * by the time the result arrives, the result is dropped.
     */
    @Nullable
    private WeakReference<RequestPermissionsResultCallback> permissionCallback;

    // =============================================================================================
    //
    // onServiceReady()
    //
    // =============================================================================================
    private void onServiceReady() {
        // Called when the service binds, or directly when no binding is needed. Until the
        // application reports the splash as shown, the splash runs first and its timer calls
        // advanceContentsState; afterwards the contents flow starts at once.
        if (fenmeroApplication!=null) {
            if ( !fenmeroApplication.isSplashScreenShown()) {
                delayShowMainScreen();
                return;
            }
        }
        advanceContentsState();
    }

    // =============================================================================================
    //
    // loadUrlOnUiThread(String url, boolean close)
    //
    // =============================================================================================
    public void loadUrlOnUiThread(String url, boolean close) {
        // May be called from any thread; the fragment work is posted to the UI thread. close true
        // rebuilds the current page fragment on url, false loads url in the existing one.
        runOnUiThread(() -> replaceFragmentUrl(url, close));
    }


    // =============================================================================================
    //
    // showContents()
    //
    // =============================================================================================
    private void showContents() {
        // Runs once contents are on disk: removes the loader, applies the config's orientation,
        // screen and window settings, then builds the tab bar and the page fragments. Nothing
        // happens for a finishing activity.
        if (isFinishing()) {
            return;
        }

        hideContentsLoader();

        applyOrientation();

        applyKeepScreenOn();

        applyWindowFlags();

        // The contents object is told it loaded before any page fragment for it is created.
        WebContents webContents = ContentsManager.getInstance().getCurrentContents(this);
        if (webContents != null) {
            webContents.onLoaded(this);
        }

        // On the first run the launching intent came before any contents: its URL is checked now.
        if (launchIntentBeforeContents) {
            launchIntentBeforeContents = false;
            handleLaunchIntent(getIntent());
        }

        // From now on advanceContentsState shows nothing again and only checks for updates.
        contentsState = ContentsState.CONTENTS_STATE_LOADED;

        setupNativeTabBar();

        updateNavigationBars();

        // Native tabs get one fragment per tab; otherwise a single fragment under the container
        // tag.
        if (isNativeTabBarEnabled()) {
            showNativeTabs();
        } else {
            showWebViewFragment();
        }
    }

    // =============================================================================================
    //
    // Tab operations
    //
    // =============================================================================================
    @Override
    public void onTabClick(TabBarItem tab) {
        // Tapping the tab already shown reloads its URL when nativeTabTapReload is set; moving to
        // another tab reloads only if the config asks for that tab. oldTabIndex must be read
        // before selectTab changes currentTabIndex. Example: on tab 0, tapping tab 2 selects it,
        // then shouldAutoReloadTab(2) decides.
        int tabIndex = tab.index;
        int oldTabIndex = currentTabIndex;

        selectTab(tabIndex);

        boolean tabTapReload = false;

        ContentsConfig config = getContentsConfig();
        if (config != null) {
            if (oldTabIndex == tabIndex) {
                tabTapReload = config.nativeTabTapReload;
            } else {
                tabTapReload = config.shouldAutoReloadTab(tabIndex);
            }
        }

        if (tabTapReload) {
            // loadUrl resolves the tab's URL through the current contents before loading it in the
            // now current page.
            loadUrl(tab.url);
        }
    }

    // =============================================================================================
    //
    // Navigation bar click event callbacks.
    //
    // =============================================================================================
    @Override
    public void onForward(NavigationBarView navigationBar) {
        WebViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.goForwardIfPossible();
        }
    }

    @Override
    public void onBack(NavigationBarView navigationBar) {
        WebViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.goBackIfPossible();
        }
    }

    @Override
    public void onReload(NavigationBarView navigationBar) {
        WebViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.reloadWebView();
        }
    }

    @Override
    public void onClose(NavigationBarView navigationBar) {
        // The close button is shown only outside NORMAL mode; a launcher-mode activity closes and
        // returns RESULT_OK to its caller.
        if (LaunchMode.LAUNCHER == launchMode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    // =============================================================================================
    //
    // SystemUI visibility callbacks
    //
    // =============================================================================================
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    // =============================================================================================
    //
    // NetworkConnectivityCallback
    //
    // =============================================================================================
    @Override
    public void onConnectivityChanged(boolean isNetworkConnected) {
        // Connectivity changes go only to the visible page; none are stored while there is no
        // page.
        WebViewFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        fragment.onConnectivityChanged(isNetworkConnected);
    }

    // =============================================================================================
    //
    // Public methods.
    //
    // =============================================================================================
    //
    // Request user permissions
    //
    public boolean requestPermissions(String[] permissions, RequestPermissionsResultCallback callback) {
        // Returns false without asking when a request is still pending; compareAndSet makes the
        // check and the claim one step. A null callback means the result is only used to free the
        // slot.
        if (!permissionRequestPending.compareAndSet(false,true)) {
            return false;
        }

        if (callback != null) {
            permissionCallback = new WeakReference<>(callback);
        } else {
            permissionCallback = null;
        }

        // The answer comes back through onRequestPermissionsResult, which delivers it and releases
        // the pending flag.
        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_REQUEST_PERMISSIONS);
        return true;
    }

    //
    // Tab operations
    //
    protected WebViewFragment findFragmentForTab(int tab) {
        // The single-page container tag wins; only without it is the per-tab tag looked up.
        // Example: in tab mode with tab 2, the fragment tagged tabContainer_2 is returned.
        // Anything that is not a WebViewFragment gives null.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;

        fragment = fm.findFragmentByTag("com.fenmero.fragment.container");

        if (fragment == null) {
            String tag = "com.fenmero.fragment.tabContainer_" + tab;
            fragment = fm.findFragmentByTag(tag);
        }

        if (fragment instanceof WebViewFragment) {
            return (WebViewFragment) fragment;
        }

        return null;
    }

    /**
     * Event forwarding uses this to reach the page of the tab shown now, or the single page.
     */
    protected WebViewFragment getCurrentFragment() {
        return findFragmentForTab(currentTabIndex);
    }

    //
    // Navigation bar
    //
    void setupNativeTabBar() {
        // コンテンツ読み込みが終わったので、タブバーを setup する
        WebContents contents = getContents();

        // Picks the top or bottom bar from nativeTabPosition, makes this activity its click
        // listener and fills it with the contents' tab items, keeping currentTabIndex selected.
        // With tabs disabled, no config or a position that is neither TOP nor BOTTOM, both bars
        // are hidden.
        if (contents == null) {
            return;
        }

        ContentsConfig config = contents.getContentsConfig();
        NativeTabBarView nativeTabBar = null;

        if (config != null && isNativeTabBarEnabled()) {
            if (ContentsConfig.Position.TOP == config.nativeTabPosition) {
                nativeTabBar = nativeTabBarTop;
                nativeTabBarTop.setVisibility(View.VISIBLE);
            } else if (ContentsConfig.Position.BOTTOM == config.nativeTabPosition) {
                nativeTabBar = nativeTabBarBottom;
                nativeTabBarTop.setVisibility(View.GONE);
            }
        }

        if (nativeTabBar != null) {
            nativeTabBar.setOnNativeTabBarButtonClickListener(this);

            nativeTabBar.setVisibility(View.VISIBLE);
            nativeTabBar.setTabItems(contents.createTabBarItems(this), currentTabIndex);
        } else {
            nativeTabBarTop.setVisibility(View.GONE);
            nativeTabBarBottom.setVisibility(View.GONE);
        }

    }


    // =============================================================================================
    //
    // Base activity life cycle
    //
    // =============================================================================================
    protected void initViews() {
        // Inflates the base layout, hooks up keyboard detection and ads, and finds the navigation
        // and tab bars, which stay hidden until updateNavigationBars and setupNativeTabBar apply
        // the config.
        setContentView(R.layout.fenmero_activity_base_app);

        //
        // Watch the layout to detect the software keyboard.
        //
        View rootView = findViewById(android.R.id.content);

        if (rootView != null) {

            ViewTreeObserver observer = rootView.getViewTreeObserver();

            if (observer != null) {
                if (observer.isAlive()) {
                    // Runs on every layout pass. The keyboard counts as shown when the part of the
                    // root below the visible frame exceeds 15% of the root height: root 2000 px
                    // with visible bottom 1600 px gives 400 > 300, so shown. The check runs only
                    // while the input method is active and accepting text.
                    observer.addOnGlobalLayoutListener(() -> {
                        Rect rect = new Rect();
                        rootView.getWindowVisibleDisplayFrame(rect);

                        View root = rootView.getRootView();
                        int rootHeight = root.getHeight();
                        int keyboardHeight = rootHeight - rect.bottom;

                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            if (imm.isActive()) {
                                if (imm.isAcceptingText()) {
                                    setKeyboardShown(keyboardHeight > rootHeight * 0.15F);
                                }
                            }
                        }
                    });
                }
            }
        }

        //
        // Set up the ads view.
        //
        IAdsView adsView = AdsView.from(this);

        // AdsView.from gives null when there is no ads view; otherwise it is set up here and
        // paused and resumed with the activity.
        if (adsView != null) {
            adsView.initAds(this);
        }

        //
        // Gone the navigation bars and tab bars by default.
        //
        navigationBarTop = findViewById(R.id.fenmeroNavigationBarTop);
        if (navigationBarTop != null) {
            navigationBarTop.addListener(this);
            navigationBarTop.setVisibility(View.GONE);
        }

        navigationBarBottom = findViewById(R.id.fenmeroNavigationBarBottom);
        if (navigationBarBottom != null) {
            navigationBarBottom.addListener(this);
            navigationBarBottom.setVisibility(View.GONE);
        }

        nativeTabBarTop = findViewById(R.id.fenmeroTabBarTop);
        if (nativeTabBarTop != null) {
            nativeTabBarTop.setVisibility(View.GONE);
        }

        nativeTabBarBottom = findViewById(R.id.fenmeroTabBarBottom);
        if (nativeTabBarBottom != null) {
            nativeTabBarBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the single page fragment, reusing one already under the container tag and removing any
     * other fragment found under it. LAUNCHER maps to the fragment's launcher mode; every other
     * mode loads as NORMAL.
     */
    private void showWebViewFragment() {
        WebViewFragment.LaunchMode launchMode = WebViewFragment.LaunchMode.NORMAL;
        switch (this.launchMode) {
            case LAUNCHER:
                launchMode = WebViewFragment.LaunchMode.LAUNCHER;
                break;
            default:
                break;
        }

        if (!started) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        Fragment fg = fm.findFragmentByTag("com.fenmero.fragment.container");

        WebViewFragment fragment = null;

        if (fg != null) {
            if (fg instanceof WebViewFragment) {
                fragment = (WebViewFragment) fg;
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fg);
                ft.commit();
            }
        }

        // A new fragment takes startUrl and the injection script; startUrl is cleared so a later
        // call does not reopen it. If newInstance gives null, nothing is added and startUrl stays.
        if (fragment == null) {
            fragment = WebViewFragment.newInstance(this, launchMode, startUrl, injectionScript, injectionScriptPatterns);
            if (fragment == null) {
                return;
            }

            startUrl = null;
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fenmeroFragmentContainer, fragment, "com.fenmero.fragment.container");
            ft.commit();
        }


    }

    /**
     * Rebuilds every tab fragment in one transaction: each tab's old fragment is removed, a new
     * one added, and all tabs but the current one hidden.
     */
    private void showNativeTabs() {
        if (!started) {
            return;
        }

        WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
        if (contents == null) {
            return;
        }

        int currentTab = currentTabIndex;
        ContentsConfig config = contents.getContentsConfig();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (config != null && config.nativeTabUrls != null) {
            for (int i = 0; i < config.nativeTabUrls.length; i++) {
                String url = null;

                // The current tab prefers nativeTabDefaultUrl; other tabs, or an empty default,
                // use their own nativeTabUrls entry. The URL is then resolved through the
                // contents, keeping the raw string when resolving gives null.
                if (currentTab == i && !TextUtils.isEmpty(config.nativeTabDefaultUrl)) {
                    url = config.nativeTabDefaultUrl;
                }

                if (url == null && !TextUtils.isEmpty(config.nativeTabUrls[i])) {
                    url = config.nativeTabUrls[i];
                }

                if (url != null) {
                    Uri whitelisted = contents.resolveUri(this, null, url);
                    if (whitelisted != null) {
                        url = whitelisted.toString();
                    }
                }

                // A pending startUrl is used by the first pass of the loop, index 0, and then
                // cleared. Example: with startUrl set and current tab 1, tab 0 opens startUrl and
                // tab 1 opens its default URL.
                if (startUrl != null) {
                    url = startUrl;
                    startUrl = null;
                }

                // The current tab is created as FIRST_TAB, every other tab as OTHER_TAB.
                WebViewFragment.LaunchMode launchMode =
                    (currentTab == i) ? WebViewFragment.LaunchMode.FIRST_TAB :
                        WebViewFragment.LaunchMode.OTHER_TAB;

                String tag = "com.fenmero.fragment.tabContainer_" + i;

                Fragment fg = fm.findFragmentByTag(tag);
                if (fg != null) {
                    ft.remove(fg);
                }

                fg = WebViewFragment.newInstance(this, launchMode, url, i);
                if (fg != null) {
                    ft.add(R.id.fenmeroFragmentContainer, fg, tag);

                    if (currentTab != i) {
                        ft.hide(fg);
                    }
                }
            }
        }

        ft.commit();
    }

    /**
     * In NORMAL mode the config decides the toolbar position, HIDDEN when its navigationBar flag
     * is off; other modes keep the position from the launch intent. Native tabs hide both bars
     * anyway. The close button shows only outside NORMAL mode, and both bars get the intent's
     * color.
     */
    private void updateNavigationBars() {
        WebContents contents = getContents();

        if (contents == null) {
            return;
        }

        ContentsConfig config = contents.getContentsConfig();

        if (config != null) {
            if (LaunchMode.NORMAL == launchMode) {
                if (config.navigationBar) {
                    toolbarPosition = config.defaultNavigationBarPosition;
                } else {
                    toolbarPosition = ToolbarPosition.HIDDEN;
                }
            }
        }

        switch (toolbarPosition) {
            case TOP:
                navigationBarTop.setVisibility(View.VISIBLE);
                navigationBarBottom.setVisibility(View.GONE);
                break;
            case BOTTOM:
                navigationBarTop.setVisibility(View.GONE);
                navigationBarBottom.setVisibility(View.VISIBLE);
                break;
            case NONE:
            case HIDDEN:
                navigationBarTop.setVisibility(View.GONE);
                navigationBarBottom.setVisibility(View.GONE);
                break;
        }

        if (isNativeTabBarEnabled()) {
            navigationBarTop.setVisibility(View.GONE);
            navigationBarBottom.setVisibility(View.GONE);
        }

        int closeButtonVisibility = (LaunchMode.NORMAL == launchMode) ? View.GONE : View.VISIBLE;

        navigationBarTop.setCloseButtonVisibility(closeButtonVisibility);
        navigationBarBottom.setCloseButtonVisibility(closeButtonVisibility);

        navigationBarTop.setToolbarColor(toolbarColor);
        navigationBarBottom.setToolbarColor(toolbarColor);
    }

    /**
     * <オーバーライドメソッド>
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File chooser results go only to the pending WebView callback, the array form first, and
        // never to the fragment. A cancelled pick or missing data delivers null, and the callback
        // is cleared after one use.
        switch (requestCode) {
            case REQUEST_CODE_SHOW_FILE_CHOOSER:
                if (sFilePathCallback != null) {
                    String dataString = null;
                    Uri[] results = null;

                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }

                    sFilePathCallback.onReceiveValue(results);
                    sFilePathCallback = null;
                } else if (sUploadFile != null) {
                    Uri result = null;
                    if (resultCode == RESULT_OK && data != null) {
                        result = data.getData();
                    }

                    sUploadFile.onReceiveValue(result);
                    sUploadFile = null;
                }
                return;
            case REQUEST_CODE_SECURITY_PROVIDER_UPDATER_ERROR_DIALOG:
                securityProviderErrorShown = true;
                // The result is also passed on to the current fragment.
            default:
                // Other codes go to the current page first; super only sees them when there is no
                // page fragment.
                WebViewFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                    return;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty so back only acts through handleBackPressed in dispatchKeyEvent; when that does
     * not consume the key, the default handling ends here and the activity stays open.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each down and up event is broadcast locally for the API layer and also given to the current
     * page. Only a back key down can be consumed here, through handleBackPressed, and the page
     * sees it even then.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean consumed = false;

        if (action == KeyEvent.ACTION_DOWN) {
            broadcastKeyEvent(event);
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                consumed = handleBackPressed();
            }
        } else if (action == KeyEvent.ACTION_UP) {
            broadcastKeyEvent(event);
        }

        // The shown page's fragment, in single-page and in tab mode.
        WebViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.handleKeyEvent(event);
        }

        return consumed || super.dispatchKeyEvent(event);
    }

    /**
     * ＜オーバーライドメソッド＞
     * 各メンバの初期化やビューの生成、レシーバーの登録などを行う
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: restoreState may change screenState and the tab index;
        // launchIntentBeforeContents must be set before handleLaunchIntent reads the intent; the
        // views must exist before the receivers route broadcasts into them.
        super.onCreate(savedInstanceState);

        //
        // Retrieve the IFenmeroApplication instance.
        //
        Application app = getApplication();
        if (app instanceof IFenmeroApplication) {
            fenmeroApplication = (IFenmeroApplication)app;
        }

        if (fenmeroApplication != null) {
            // With the splash already shown by the application, start on the main screen;
            // otherwise the splash comes first.
            screenState = fenmeroApplication.isSplashScreenShown()? ScreenState.MAIN_SCREEN : ScreenState.SPLASH_SCREEN;
        } else {
            screenState = ScreenState.MAIN_SCREEN;
        }

        restoreState(savedInstanceState);
        // Without contents, handleLaunchIntent cannot check URLs against a whitelist and keeps
        // none from outside; showContents reruns it once contents exist.
        launchIntentBeforeContents = (getContents() == null);
        handleLaunchIntent(getIntent());
        initViews();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        registerLaunchReceiver();
        registerAlertDialogReceiver();
    }

    /**
     * Undoes what onCreate registered; the receivers added per start are removed in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ApiManager.getInstance().dispatchDestroy(this);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        unregisterLaunchReceiver();
        unregisterAlertDialogReceiver();
    }

    /**
     * ＜オーバーライドメソッド＞
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The current page gets the new intent first. If it does not handle it, the intent is read
        // as a launch intent and an accepted start URL is loaded in that same page rather than in
        // a new fragment.
        super.onNewIntent(intent);

        ApiManager.getInstance().dispatchNewIntent(this,intent);

        WebViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (!fragment.handleActivityIntent(this, intent)) {
                handleLaunchIntent(intent);
                String url = startUrl;

                if (url != null && !url.isEmpty()) {
                    fragment.loadPage(url);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // resumed is cleared first, so no dialog is shown from this point on.
        resumed = false;
        super.onPause();

        ApiManager.getInstance().dispatchPause(this);

        IAdsView adsView = AdsView.from(this);
        if (adsView != null) {
            adsView.onPause();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (securityProviderErrorShown) {
            securityProviderErrorShown = false;
        }
    }

    /**
     * Delivers to the stored callback if it is still alive, whatever the request code, then frees
     * the slot for the next request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionCallback != null) {
            RequestPermissionsResultCallback callback = permissionCallback.get();
            if (callback != null) {
                callback.onPermissionsResult(this, permissions, grantResults);
            }
            permissionCallback = null;
        }

        permissionRequestPending.set(false);
    }

    /**
     * Recomputes screenState as onCreate does, since onStop may have reset a pending splash to
     * BOOT_SCREEN.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        ApiManager.getInstance().dispatchRestart(this);

        // update the IFenmeroApplication instance.
        {
            Application app = getApplication();
            if (app instanceof IFenmeroApplication) {
                fenmeroApplication = (IFenmeroApplication) app;
            }

            if (fenmeroApplication != null) {
                screenState = fenmeroApplication.isSplashScreenShown() ? ScreenState.MAIN_SCREEN : ScreenState.SPLASH_SCREEN;
            } else {
                screenState = ScreenState.MAIN_SCREEN;
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the same bundle onCreate already read; this runs after onStart.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Set before super so it is already true while the resume work below runs.
        resumed = true;
        super.onResume();

        ApiManager.getInstance().dispatchResume(this);

        IAdsView adsView = AdsView.from(this);
        if (adsView != null) {
            adsView.onResume();
        }

        // Window flags are reapplied on each resume from the current contents' config.
        applyWindowFlags();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the screen state and tab index are written; restoreState reads them back.
        outState.putInt("SCREEN_STATE", screenState.value);
        outState.putInt("CURRENT_TAB_INDEX", currentTabIndex);
    }

    /**
     * started is set before the service is bound, since the splash, loader and pages it leads to
     * are only shown while started. Orientation, keep-screen-on and tab visibility are reapplied
     * from the current contents.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ApiManager.getInstance().dispatchStart(this);

        started = true;

        registerBatteryReceiver();
        registerNetworkCallback();
        registerFileChooserReceiver();

        bindContentsService();
        applyOrientation();
        applyKeepScreenOn();

        updateNativeTabs();
    }

    /**
     * Undoes what onStart registered, cancels a pending splash timer so it cannot fire while
     * stopped, and clears started last.
     */
    @Override
    protected void onStop() {
        super.onStop();

        ApiManager.getInstance().dispatchStop(this);

        unbindContentsService();

        unregisterBatteryReceiver();
        unregisterNetworkCallback();
        unregisterFileChooserReceiver();

        cancelSplash();

        started = false;
    }

    /**
     * Reads toolbar, injection script, launch mode and start URL from an intent, then passes it to
     * BaseAppNotification. Returns true for any non-null intent. Outside launcher mode, a URL from
     * the intent is kept only if it resolves through the current contents and the whitelist allows
     * it in the launch URL scope.
     */
    private boolean handleLaunchIntent(@Nullable Intent intent) {
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();

        // Without extras the position is NONE and the color Integer.MAX_VALUE.
        toolbarPosition = ToolbarPosition.fromValue(
            intent.getIntExtra(INTENT_INT_EXTRA_KEY_TOOLBAR_POSITION, ToolbarPosition.NONE.value));
        toolbarColor = intent.getIntExtra(INTENT_INT_EXTRA_KEY_TOOLBAR_COLOR, Integer.MAX_VALUE);

        // Only an activity that other apps cannot start, so one this app starts itself, passes a script to the pages.
        boolean launchedBySelf = false;
        try {
            // If the component is not found, launchedBySelf stays false and no script is taken.
            launchedBySelf = !getPackageManager().getActivityInfo(getComponentName(), 0).exported;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        injectionScript = launchedBySelf ? intent.getStringExtra(INTENT_STRING_EXTRA_KEY_INJECTION_SCRIPT) : null;
        injectionScriptPatterns = launchedBySelf ? intent.getBundleExtra(INTENT_BUNDLE_EXTRA_KEY_INJECTION_SCRIPT_PATTERNS) : null;

        launchMode = LaunchMode.fromValue(
            intent.getIntExtra(INTENT_INT_EXTRA_KEY_LAUNCH_MODE, LaunchMode.NORMAL.value));

        String url = null;

        switch (launchMode) {
            case NORMAL:
                // Notification intents skip the data URI. A data URI's url query parameter is kept
                // only if it resolves and the whitelist allows it; the break then skips the url
                // extra, also when that check fails.
                if (!ACTION_NOTIFICATION.equals(action)) {
                    String dataString = intent.getDataString();

                    if (dataString != null) {
                        // Verify url
                        String launchUrl = UrlUtility.getQueryParameter(Uri.parse(dataString), "url");
                        if (launchUrl != null) {
                            WebContents webContents = getContents();
                            if (webContents != null) {
                                Uri uri = webContents.resolveUri(this, null, launchUrl);
                                if (uri != null) {
                                    Whitelist whitelist = webContents.getWhitelist();
                                    if (whitelist != null
                                            && whitelist.isAllowedForScope(uri.toString(), Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
                                        url = launchUrl;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                // Without a data url, the url extra is used if the whitelist allows it.
                url = allowedLaunchUrl(intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL));
                break;
            case LAUNCHER:
                // In launcher mode the url extra is taken as given.
                url = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL);
                break;
            default:
                break;
        }

        // The FromNotification start parameter lets an accepted url extra replace the URL chosen
        // above; a rejected one leaves it unchanged.
        String param = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_START_PARAM);
        if (INTENT_STRING_EXTRA_VALUE_FROM_NOTIFICATION.equals(param)) {
            String notificationUrl = allowedLaunchUrl(intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL));
            if (notificationUrl != null) {
                url = notificationUrl;
            }
        }
        // Replaced on every call, with null too, so an earlier unused start URL is dropped.
        startUrl = url;

        BaseAppNotification.getInstance().handleIntent(this, intent);

        return true;
    }

    @Nullable
    private String allowedLaunchUrl(@Nullable String launchUrl) {
        if (launchUrl == null) {
            return null;
        }
        WebContents webContents = getContents();
        if (webContents == null) {
            return null;
        }
        Uri uri = webContents.resolveUri(this, null, launchUrl);
        if (uri == null) {
            return null;
        }
        Whitelist whitelist = webContents.getWhitelist();
        if (whitelist != null
                && whitelist.isAllowedForScope(uri.toString(), Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
            return launchUrl;
        }
        return null;
    }

    private void hideNavigationBars() {
        if (navigationBarTop != null) {
            navigationBarTop.setVisibility(View.GONE);
        }

        if (navigationBarBottom != null) {
            navigationBarBottom.setVisibility(View.GONE);
        }
    }

    private void hideContentsLoader() {
        // Removes the loader fragment found by its tag, if any, and only while started.
        if (!started) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment loaderFragment = fm.findFragmentByTag("com.fenmero.fragment.contentsLoader");
        if (loaderFragment == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(loaderFragment);
        ft.commit();
    }

    private void hideSplashScreen() {
        // Removes the splash fragment found by its tag, if any, and only while started.
        if (!started) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment splashScreenFragment = fm.findFragmentByTag("com.fenmero.fragment.splashScreen");
        if (splashScreenFragment == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(splashScreenFragment);
        ft.commit();
    }

    private void onBatteryChanged(@NonNull Intent intent) {
        // Passes the battery level, 0 when missing, and whether a charger is plugged in:
        // EXTRA_PLUGGED values 1, 2 and 4 are BatteryManager's AC, USB and wireless constants.
        WebViewFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean power = 1 == status || 2 == status || 4 == status;

        fragment.onBatteryChanged(level, power);
    }

    private void onBatteryLow(@NonNull Intent intent) {
    }

    private void onBatteryOkay(@NonNull Intent intent) {
    }

    private void onCloseLauncher(@NonNull Intent intent) {
        // Only a launcher-mode activity closes on this broadcast; the others ignore it.
        if (LaunchMode.LAUNCHER == launchMode) {
            finish();
        }
    }

    private void onContentsExtract(@NonNull Intent intent) {
        // Follows extraction progress from the service: BEGIN shows the loader, EXTRACTED switches
        // to the new contents and shows them, CANCELLED falls back to the current contents. Other
        // states do nothing.
        String contentsId = intent.getStringExtra("CONTENTS_ID");
        ContentsUpdateService.ContentsExtractState extractState = ContentsUpdateService.ContentsExtractState.fromValue(
            intent.getIntExtra("CONTENTS_EXTRACT_STATE", ContentsUpdateService.ContentsExtractState.IDLE.value));

        switch (extractState) {
            case BEGIN:
                showContentsLoader();
                break;
            case EXTRACTED:
                // Extraction is over, so the receiver goes first; extractContents can then start
                // another one.
                unregisterExtractReceiver();
                if (contentsId != null) {
                    ContentsManager contentsManager = ContentsManager.getInstance();
                    // The new id becomes current before showContents, which loads whatever
                    // contents are current.
                    contentsManager.setCurrentContentsId(this, contentsId);

                    // Example: old id A, new id B. A's preferences are copied to B, A is deleted,
                    // and only if that succeeds are A's preferences cleared. When A equals B
                    // nothing moves and previousContentsId stays set.
                    if (previousContentsId != null) {
                        if (!contentsId.equals(previousContentsId)) {
                            BaseAppPreferences preferences = BaseAppPreferences.getInstance();
                            preferences.copyContents(this, previousContentsId, contentsId);

                            if (contentsManager.deleteContents(this, previousContentsId)) {
                                // Clear the preferences of the old contents.
                                preferences.clearContents(this, previousContentsId);
                            }

                            previousContentsId = null;
                        }
                    }
                }
                showContents();
                break;
            case CANCELLED: {
                unregisterExtractReceiver();
                hideContentsLoader();
                // New contents that failed to extract give way to the current ones, as a failed download does.
                WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
                if (contents != null && contents.hasContents(this)) {
                    showContents();
                }
                break;
            }
        }
    }

    private void onContentsUpdate(@NonNull Intent intent) {
        // Follows the update check and download reported by the service. With no current contents,
        // every state is ignored.
        ContentsUpdateService.ContentsUpdateState updateState = ContentsUpdateService.ContentsUpdateState.fromValue(
            intent.getIntExtra("CONTENTS_UPDATE_STATE", ContentsUpdateService.ContentsUpdateState.IDLE.value));

        ContentsManager manager = ContentsManager.getInstance();
        WebContents contents = manager.getCurrentContents(this);
        if (contents == null) {
            return;
        }

        boolean hasContents = contents.hasContents(this);

        switch (updateState) {
            case CHECK_LATEST_CONTENTS_VERSION:
                break;
            case NEW_CONTENTS_AVAILABLE: {
                // With usable contents the user is asked first, unless the update is silent;
                // without them the download starts at once. A forced update gets no cancel button.
                if ( hasContents) {
                    boolean force = intent.getBooleanExtra("FORCE_CONTENTS_UPDATE", false);
                    boolean silent = intent.getBooleanExtra("SILENT_CONTENTS_UPDATE", false);
                    if (silent) {
                        downloadContents();
                        return;
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    Fragment f = fm.findFragmentByTag("contents_update");
                    // Shown only while resumed and while no dialog with the same tag is up; the
                    // answer returns through alertDialogReceiver.
                    if (f == null && resumed) {
                        Resources r = getResources();
                        String title = r.getString(R.string.fenmero_label_information);
                        String message = r.getString(R.string.fenmero_label_please_update_the_contents);
                        String positive = r.getString(android.R.string.ok);
                        String negative = force? null : r.getString(android.R.string.cancel);
                        String tag = "contents_update";
                        AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message, positive, negative, false, tag);
                        dialog.show(fm, tag);
                    }
                } else {
                    downloadContents();
                }
                break;
            }
            case NO_CONTENTS_UPDATE:
                // Nothing newer is offered, but no contents are extracted yet: the current ones
                // are extracted, which ends in showContents.
                if (ContentsState.CONTENTS_STATE_CHECK_NEW_VERSION ==  contentsState && !hasContents) {
                    extractContents(null);
                }
                // Ends the check: removes the receiver and calls cancel on the service.
                unregisterContentsUpdateReceiver();
                break;
            case DOWNLOAD_FINISHED:
                // Only a download this activity started leads to extraction of the delivered id.
                if (ContentsState.CONTENTS_STATE_DOWNLOAD ==  contentsState) {
                    String contentsId = intent.getStringExtra("CONTENTS_ID");
                    if (contentsId != null) {
                        extractContents(contentsId);
                    }
                }
                unregisterContentsUpdateReceiver();
                break;
            case DOWNLOAD_CANCELLED: {
                unregisterContentsUpdateReceiver();
                // The loader gives way to the current contents, extracted first if they never were.
                if (hasContents) {
                    showContents();
                } else {
                    extractContents(null);
                }
                break;
            }
            default:
                break;
        }
    }

    private void onGcmTokenReceived(@NonNull Intent intent) {
        // A broadcast without a token, or with no page shown, is ignored.
        String registrationToken = intent.getStringExtra(INTENT_STRING_EXTRA_REGISTRATION_TOKEN);
        if (registrationToken == null) {
            return;
        }

        WebViewFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }

        fragment.onRegistrationTokenReceived(registrationToken);
    }

    private void onLoadUrlIntent(@NonNull Intent intent) {
        // A launcher-mode activity just finishes. Otherwise the url extra is loaded in the current
        // page only if the whitelist allows it in the launch URL scope; the raw string is checked,
        // without resolving it first.
        if (LaunchMode.LAUNCHER ==  launchMode) {
            finish();
        } else {
            WebViewFragment fragment = getCurrentFragment();
            if (fragment != null) {
                String url = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL);
                WebContents contents = getContents();
                Whitelist whitelist = contents.getWhitelist();

                if (whitelist != null) {
                    if (whitelist.isAllowedForScope(url, Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
                        fragment.loadPage(url);
                    }
                }
            }
        }
    }

    private void onPowerConnected(@NonNull Intent intent) {
    }

    private void onPowerDisconnected(@NonNull Intent intent) {
    }

    private void onPowerUsage(@NonNull Intent intent) {
    }

    private void applyKeepScreenOn() {
        // Adds or clears FLAG_KEEP_SCREEN_ON from the config; a null config clears it, no contents
        // leaves the window as it is.
        WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
        if (contents == null) {
            return;
        }

        ContentsConfig config = contents.getContentsConfig();

        Window window = getWindow();

        if (config != null && config.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void onTabBadge(@NonNull Intent intent) {
        // The tab index extra counts from 1, so index 3 sets the badge on bar position 2; zero,
        // negative or missing indices are ignored. The badge number passes through as given, -1
        // when missing.
        int tabIndex = intent.getIntExtra(INTENT_INT_EXTRA_KEY_TAB_INDEX, -1);
        int tabBadgeNumber = intent.getIntExtra(INTENT_INT_EXTRA_KEY_TAB_BADGE_NUMBER, -1);

        if (tabIndex <= 0) {
            return;
        }

        NativeTabBarView tabBarView = getNativeTabBar();
        if (tabBarView == null) {
            return;
        }

        tabBarView.setBadgeCount(tabIndex-1, tabBadgeNumber);
    }

    private void applyOrientation() {
        // Locks portrait or landscape only when exactly one of them is allowed; both or neither
        // leave the orientation unspecified.
        WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
        if (contents == null) {
            return;
        }
        ContentsConfig config = contents.getContentsConfig();
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        if (config != null) {
            if (config.screenOrientationPortrait && !config.screenOrientationLandscape) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            if (!config.screenOrientationPortrait && config.screenOrientationLandscape) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        setRequestedOrientation(orientation);
    }

    private void onTabFolder(@NonNull Intent intent) {
        // Stores the folder on the contents, then rebuilds the tab items from it with the current
        // tab kept selected. Ignored when native tabs are off.
        if (!isNativeTabBarEnabled()) {
            return;
        }
        final String KEY_TAB_FOLDER =
            INTENT_STRING_EXTRA_KEY_TAB_FOLDER;
        String folder =
            intent.getStringExtra( KEY_TAB_FOLDER );

        WebContents contents = getContents();
        if (contents == null) {
            return;
        }
        contents.setTabFolder(this, folder);

        NativeTabBarView tabBar = getNativeTabBar();
        if (tabBar == null) {
            return;
        }
        tabBar.setTabItems(contents.createTabBarItems(this), currentTabIndex);
    }

    private void applyWindowFlags() {
        // Builds system UI flags from the config: no status bar adds FULLSCREEN, no system
        // navigation bar adds HIDE_NAVIGATION, and one immersive flag is always set. Example:
        // statusBar false, navigation shown, keepImmersive true gives FULLSCREEN |
        // IMMERSIVE_STICKY. Without a config the flags are 0 and translucent status is left
        // unchanged.
        Window window = getWindow();
        if (window == null) {
            return;
        }

        int systemUiVisibility = 0;
        ContentsConfig config = null;
        WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
        if (contents != null) {
            config = contents.getContentsConfig();
        }

        if (config != null) {
            if (!config.statusBar) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (!config.systemUiNavigationBar) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if (config.systemUiKeepImmersive) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            if (config.statusBarOverlay) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        // ADJUST_RESIZE and the computed flags are set in every case, config or not.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    private void bindContentsService() {
        // Only NORMAL mode uses the update service; other modes, and an existing binding, go
        // straight to onServiceReady. A new bind reaches it later through serviceConnection.
        Intent intent;

        if (launchMode != LaunchMode.NORMAL) {
            onServiceReady();
            return;
        }

        if (contentsService == null) {
            intent = new Intent(this, ContentsUpdateService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            onServiceReady();
        }
    }


    private boolean isHardwareBackEnabled() {
        // False without contents or config, and then the back key is left to the default dispatch.
        boolean enabled = false;

        WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
        if (contents == null) {
            return false;
        }

        ContentsConfig config = contents.getContentsConfig();
        if (config != null) {
            enabled = config.webViewHardwareBackButton;
        }

        return enabled;
    }

    private void cancelSplash() {
        // Removes a pending splash timer and, if the splash was the screen, resets to BOOT_SCREEN;
        // onRestart then chooses the screen again.
        if (splashRunnable != null) {
            handler.removeCallbacks(splashRunnable);
            splashRunnable = null;
        }

        switch (screenState) {
            case SPLASH_SCREEN:
                screenState = ScreenState.BOOT_SCREEN;
                break;
            default:
                break;
        }
    }

    private boolean isNativeTabBarEnabled() {
        // Native tabs exist only in NORMAL mode and when the config turns them on.
        if (LaunchMode.NORMAL != launchMode) {
            return false;
        }

        boolean enabled = false;
        ContentsConfig config = getContentsConfig();
        if (config != null) {
            enabled = config.nativeTabBar;
        }

        return enabled;
    }

    private void unregisterExtractReceiver() {
        // Nulling the field lets extractContents register a new receiver; it refuses to start
        // while one is set.
        if (contentsExtractReceiver == null) {
            return;
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(contentsExtractReceiver);
        contentsExtractReceiver = null;
    }

    @Nullable
    private ContentsConfig getContentsConfig() {
        WebContents contents = getContents();
        return contents != null ? contents.getContentsConfig() : null;
    }

    private NativeTabBarView getNativeTabBar() {
        // Returns the bar that matches nativeTabPosition, or null when tabs are off, there is no
        // config, or the position is neither TOP nor BOTTOM.
        NativeTabBarView tabBarView = null;
        ContentsConfig config = getContentsConfig();

        if (isNativeTabBarEnabled() && config != null) {
            if (ContentsConfig.Position.TOP == config.nativeTabPosition) {
                tabBarView = nativeTabBarTop;
            } else if (ContentsConfig.Position.BOTTOM == config.nativeTabPosition) {
                tabBarView = nativeTabBarBottom;
            }
        }

        return tabBarView;
    }

    private WebContents getContents() {
        return ContentsManager.getInstance().getCurrentContents(this);
    }

    private boolean handleBackPressed() {
        // Returns true when the back key was used up. The page goes back in its own history first;
        // only when it cannot does the app confirm exit or finish. Hardware back disabled returns
        // false.
        boolean consumed = false;

        if (!isHardwareBackEnabled()) {
            return false;
        }

        WebViewFragment fragment = getCurrentFragment();
        // True when there is no page or the page did not handle the back key.
        boolean isHistorical = (fragment == null || !fragment.handleBackKey());
        if (isHistorical) {
            boolean confirmOnExit = false;

            // Launcher-mode activities finish without asking; others ask when confirmOnExit is
            // set, and also ask when there is no contents or config.
            if (LaunchMode.LAUNCHER != launchMode) {
                confirmOnExit = true;
                WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
                if (contents != null) {
                    ContentsConfig config = contents.getContentsConfig();
                    if (config != null) {
                        confirmOnExit = config.confirmOnExit;
                    }
                }
            }

            if (confirmOnExit) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment f = fm.findFragmentByTag("terminate_application");
                if (f == null && resumed) {
                    Resources r = getResources();
                    String title = r.getString(R.string.fenmero_label_confirmation);
                    String message = r.getString(R.string.fenmero_label_terminate_this_application);
                    String positive = r.getString(R.string.fenmero_label_terminate);
                    String negative = r.getString(android.R.string.no);
                    String tag = "terminate_application";
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message, positive, negative, false, tag);
                    dialog.show(fm, tag);
                }

                // The key counts as consumed even when no dialog appears because one is up already
                // or the activity is not resumed.
                consumed = true;
            } else {
                finish();
                consumed = true;
            }
        } else {
            consumed = true;
        }

        return consumed;
    }

    private void unbindContentsService() {
        // Unbinds only after a binder was received; nulling it makes the next onStart bind again.
        if (contentsService == null) {
            return;
        }

        unbindService(serviceConnection);
        contentsService = null;
    }

    private void hideFragmentTabBars() {
        if (nativeTabBarTop != null) {
            nativeTabBarTop.setVisibility(View.GONE);
        }

        if (nativeTabBarBottom != null) {
            nativeTabBarBottom.setVisibility(View.GONE);
        }
    }

    private void resetContents() {
        // Clears the screen before a download: removes the current page fragment, hides the bars
        // and sets contentsState back to NOT_LOADED. Nothing happens for a finishing activity.
        if (isFinishing()) {
            return;
        }

		/* unload the web view fragment if it exists */
        WebViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }

        hideFragmentTabBars();
        hideNavigationBars();

        contentsState = ContentsState.CONTENTS_STATE_NOT_LOADED;
    }

    private void unregisterAlertDialogReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(alertDialogReceiver);
    }

    private void unregisterNetworkCallback() {
        // Mirrors registerNetworkCallback, which registers nothing without the network state
        // permission.
        if (!PermissionUtility.hasPermission(this, "android.permission.ACCESS_NETWORK_STATE")) {
            return;
        }

        NetworkConnectivityManager.getInstance().unregister(this, this);
    }

    private void unregisterLaunchReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(launchReceiver);
    }

    private void unregisterFileChooserReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(fileChooserReceiver);
    }

    private void loadUrl(String url) {
        // Resolves url through the current contents and loads the result in the current page; a
        // url that does not resolve is loaded as given, and without a page nothing is loaded.
        WebContents contents = getContents();

        if (contents != null && url != null) {
            Uri uri = contents.resolveUri(this, null, url);
            if (uri != null) {
                url = uri.toString();
            }
        }

        WebViewFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        fragment.loadPage(url);
    }

    private void broadcastKeyEvent(KeyEvent event) {
        // Wraps the key event for the API layer and sends it on the local broadcast manager under
        // ApiBase's key event action.
        ApiKeyEvent apiKeyEvent = new ApiKeyEvent(event);
        Intent intent = new Intent(ApiBase.INTENT_ACTION_KEY_EVENT);
        intent.putExtra("KEY_EVENT", apiKeyEvent);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void unregisterContentsUpdateReceiver() {
        // Ends a check or download: removes the receiver if one is registered and, whenever bound,
        // calls cancel on the service.
        if (contentsUpdateReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager .unregisterReceiver(contentsUpdateReceiver);
            contentsUpdateReceiver = null;
        }

        if (contentsService != null) {
            contentsService.cancel();
        }
    }

    private void unregisterBatteryReceiver() {
        unregisterReceiver(batteryReceiver);
    }

    private void onTabIntent(@NonNull Intent intent) {
        // Selects the tab from the 1-based index extra, so index 2 selects tab 1, then resolves
        // the url extra and loads it in that tab's page.
        if (LaunchMode.LAUNCHER ==  launchMode) {
            finish();
        }
        String url = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_URL);
        selectTab(intent.getIntExtra(INTENT_INT_EXTRA_KEY_TAB_INDEX, -1) - 1);
        loadUrl(url);
    }

    private void selectTab(int index) {
        // Does nothing for the tab already shown; otherwise updateNativeTabs shows the new tab and
        // hides the rest.
        if (currentTabIndex == index) {
            return;
        }
        currentTabIndex = index;

        updateNativeTabs();
    }

    /**
     * Last keyboard state reported to the page; starts false.
     */
    private boolean keyboardShown;

    private void setKeyboardShown(boolean visible) {
        // With no page, nothing is recorded, so the next page present still hears a change from
        // the stored state.
        WebViewFragment webViewFragment = getCurrentFragment();
        if (webViewFragment == null) {
            return;
        }
        // Every layout pass asks; the page hears only of a change.
        if (visible == keyboardShown) {
            return;
        }
        keyboardShown = visible;

        webViewFragment.onKeyboardVisibilityChanged(visible);
    }

    private void replaceFragmentUrl(String url, boolean reloadOnly) {
        // With reloadOnly true the current page is swapped for a new fragment on url, under the
        // same tag and launch mode and of the same tab or single-page kind; with false, url is
        // just loaded in the existing page.
        if (!started) {
            return;
        }
        WebViewFragment old = getCurrentFragment();

        if (old == null) {
            return;
        }

        if( reloadOnly ){
            WebViewFragment.LaunchMode ml = old.getLaunchMode();
            String tag = old.getTag();

            WebViewFragment f = null;

            if( isNativeTabBarEnabled() ) {
                f = WebViewFragment.newInstance(this, ml, url, currentTabIndex);
            } else {
                f = WebViewFragment.newInstance(this, ml, url, injectionScript, injectionScriptPatterns);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(old);
            ft.add(R.id.fenmeroFragmentContainer, f, tag);
            ft.commit();
        }
        else {
            old.loadPage(url);
        }
    }

    private void showContentsLoader() {
        // Adds the loader fragment over the page container unless one is already present; any
        // other fragment holding its tag is removed first.
        if (!started) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        ContentsLoaderFragment loaderFragment = null;
        Fragment fragment = fm.findFragmentByTag("com.fenmero.fragment.contentsLoader");
        if (fragment != null) {
            if (fragment instanceof ContentsLoaderFragment) {
                loaderFragment = (ContentsLoaderFragment) fragment;
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }

        if (loaderFragment == null) {
            loaderFragment = ContentsLoaderFragment.newInstance(this);
            if (loaderFragment == null) {
                return;
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fenmeroFragmentContainer, loaderFragment, "com.fenmero.fragment.contentsLoader");
            ft.commit();
        }
    }

    private void showSplashScreen() {
        // Adds the splash fragment unless one is already present; any other fragment holding its
        // tag is removed first.
        if (!started) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        SplashScreenFragment splashScreenFragment = null;
        Fragment fragment = fm.findFragmentByTag("com.fenmero.fragment.splashScreen");
        if (fragment != null) {
            if (fragment instanceof SplashScreenFragment) {
                splashScreenFragment = (SplashScreenFragment) fragment;
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }

        if (splashScreenFragment == null) {
            splashScreenFragment = SplashScreenFragment.newInstance(this);
            if (splashScreenFragment == null) {
                return;
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fenmeroFragmentContainer, splashScreenFragment, "com.fenmero.fragment.splashScreen");
            ft.commit();
        }
    }

    private void checkContentsUpdate() {
        // Asks the bound service for the latest version, with the answer arriving in
        // onContentsUpdate. The receiver is registered once and kept until
        // unregisterContentsUpdateReceiver. Does nothing until the service is bound.
        if (contentsService == null) {
            return;
        }

        if (contentsUpdateReceiver == null) {
            contentsUpdateReceiver = new ContentsUpdateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.registerReceiver(contentsUpdateReceiver, intentFilter);
        }

        contentsService.checkLatestContentsVersion();
        contentsState = ContentsState.CONTENTS_STATE_CHECK_NEW_VERSION;
    }

    private void downloadContents() {
        // Clears the page and shows the loader, then remembers the current contents id so
        // onContentsExtract can move its preferences and delete it. Without a bound service only
        // the screen changes.
        resetContents();
        showContentsLoader();

        {
            WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
            previousContentsId = (contents!=null)? contents.getContentsId() : null;
        }

        if (contentsService != null) {
            // contentsState becomes DOWNLOAD so a DOWNLOAD_FINISHED report leads to extraction.
            contentsState = ContentsState.CONTENTS_STATE_DOWNLOAD;
            contentsService.downloadContents();
        }
    }

    private void advanceContentsState() {
        // Runs once the splash is out of the way. Falls back to the default contents when none are
        // current and stops if there are still none. From NOT_LOADED, present contents are shown
        // and otherwise the loader appears; an update check follows each time.
        if (!started) {
            return;
        }

        ContentsManager manager = ContentsManager.getInstance();

        WebContents contents = manager.getCurrentContents(this);
        if (contents == null) {
            contents = manager.importDefaultContents(this);
        }

        if (contents == null) {
            return;
        }

        switch (contentsState) {
            case CONTENTS_STATE_NOT_LOADED:
                if (contents.hasContents(this)) {
                    showContents();
                } else {
                    showContentsLoader();
                }
                break;
            default:
                break;
        }

        checkContentsUpdate();
    }

    private void delayShowMainScreen() {
        // Shows the splash and posts the timer with the application's splash timeout, 0 without an
        // application object. A call while one is pending does nothing.
        if (!started) {
            return;
        }
        if (splashRunnable != null) {
            return;
        }

        long timeout = 0;

        if (fenmeroApplication != null) {
            timeout = fenmeroApplication.getSplashScreenTimeout();
        }
        // When the timer fires: hide the splash, mark it shown for the application so later starts
        // skip it, switch to MAIN_SCREEN and start the contents flow.
        splashRunnable = () -> {
          splashRunnable = null;

          hideSplashScreen();

          if (fenmeroApplication != null) {
             fenmeroApplication.setSplashScreenShown(true);
          }

          screenState = ScreenState.MAIN_SCREEN;
          advanceContentsState();
          };
        handler.postDelayed(splashRunnable, timeout);

        showSplashScreen();
    }

    private void updateNativeTabs() {
        // Shows the current tab's fragment and hides the others in one transaction, then marks the
        // tab on the bar. Tabs are counted by nativeTabCount, and missing fragments are skipped.
        if (!isNativeTabBarEnabled()) {
            return;
        }

        if (!started) {
            return;
        }

        ContentsConfig config = getContentsConfig();
        if (config == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        for (int i = 0; i < config.nativeTabCount; i++) {
            String tag = "com.fenmero.fragment.tabContainer_" + i;
            Fragment fragment = fm.findFragmentByTag(tag);

            if (fragment == null) {
                continue;
            }

            if (currentTabIndex == i) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
        }

        ft.commit();

        NativeTabBarView nativeTabBarView = getNativeTabBar();
        if (nativeTabBarView != null) {
            nativeTabBarView.setTab(currentTabIndex);
        }
    }

    private void restoreState(@Nullable Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            return;
        }

        screenState = ScreenState.fromValue(savedInstanceState.getInt("SCREEN_STATE"));

        contentsState = ContentsState.fromValue(savedInstanceState.getInt("CONTENTS_STATE"));

        switch (contentsState) {
            case CONTENTS_STATE_LOADED:
            case CONTENTS_STATE_RUNNING:
                break;
            default:
                contentsState = ContentsState.CONTENTS_STATE_NOT_LOADED;
                break;
        }

        currentTabIndex = savedInstanceState.getInt("CURRENT_TAB_INDEX", 0);
    }

    private void extractContents(String contentsId) {
        // Extracts contentsId, or the current contents when it is null, with progress arriving in
        // onContentsExtract. One extraction at a time: a registered receiver means one is under
        // way. No current contents marks the state LOADED without extracting; no id marks it
        // NOT_LOADED.
        if (contentsService == null) {
            return;
        }

        if (contentsExtractReceiver != null) {
            return;
        }

        if (contentsId == null) {
            WebContents contents = ContentsManager.getInstance().getCurrentContents(this);
            if (contents == null) {
                contentsState = ContentsState.CONTENTS_STATE_LOADED;
                return;
            }
            contentsId = contents.getContentsId();
        }

        if (contentsId == null) {
            contentsState = ContentsState.CONTENTS_STATE_NOT_LOADED;
            return;
        }

        contentsService.extractContents(contentsId);

        contentsExtractReceiver = new ContentsExtractingBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(contentsExtractReceiver, intentFilter);

        contentsState = ContentsState.CONTENTS_STATE_EXTRACTING;
    }

    private void registerFileChooserReceiver() {
        // Registered in onStart, so chooser requests are only served while the activity is
        // started.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenmero.intent.action.SHOW_FILE_CHOOSER");
        localBroadcastManager.registerReceiver(fileChooserReceiver, intentFilter);
    }

    private void registerAlertDialogReceiver() {
        // Registered in onCreate and removed in onDestroy, unlike the receivers added in onStart.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenmero.intent.action.ALERT_DIALOG_BUTTON_PRESSED");
        localBroadcastManager.registerReceiver(alertDialogReceiver, intentFilter);
    }

    private void registerNetworkCallback() {
        // Without the network state permission nothing is registered, and no connectivity changes
        // reach the page.
        if (!PermissionUtility.hasPermission(this, "android.permission.ACCESS_NETWORK_STATE")) {
            return;
        }

        NetworkConnectivityManager.getInstance().register(this, this);
    }

    private void registerLaunchReceiver() {
        // Registered in onCreate and removed in onDestroy, so tab and URL broadcasts arrive while
        // stopped too.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_LAUNCHER);
        intentFilter.addAction(INTENT_ACTION_FIRST_TAB);
        intentFilter.addAction(INTENT_ACTION_OTHER_TAB);
        intentFilter.addAction(INTENT_ACTION_CLOSE_LAUNCHER);
        intentFilter.addAction(INTENT_ACTION_SET_TAB_BADGE);
        intentFilter.addAction(INTENT_ACTION_SET_TAB_FOLDER);
        intentFilter.addAction(INTENT_ACTION_LOAD_URL);

        localBroadcastManager.registerReceiver(launchReceiver, intentFilter);
    }

    private void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_USAGE_SUMMARY);
        // The system sends these broadcasts, not the LocalBroadcastManager. POWER_USAGE_SUMMARY is
        // not a protected broadcast, so from Android 13 on the receiver's export state is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(batteryReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(batteryReceiver, intentFilter);
        }
    }

    /**
     * Handles the two dialogs this activity shows, told apart by tag. For the update dialog,
     * button value 1 starts the download and 0 ends the check; for the exit dialog only 1
     * finishes. Other values do nothing.
     */
    private final BroadcastReceiver alertDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmero.intent.action.ALERT_DIALOG_BUTTON_PRESSED".equals(action)) {
                String tag = intent.getStringExtra("PARAM_TAG");
                int button = intent.getIntExtra("PARAM_BUTTON", -1);

                if ("contents_update".equals(tag)) {
                    switch (button) {
                        case 1:
                            downloadContents();
                            break;
                        case 0:
                            unregisterContentsUpdateReceiver();
                            break;
                    }
                } else if ("terminate_application".equals(tag)) {
                    if (button == 1) {
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Holds the activity through a weak reference; handleMessage returns when the activity has
     * been collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<BaseAppActivity> activityRef;
        MyHandler(BaseAppActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseAppActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            int what = msg.what;
        }}
}
