package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenmero.app.api.console.ConsoleLogManager;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.ui.fragments.IWebViewFragment;
import com.fenmero.app.ui.fragments.WebViewFragment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;

/**
 * Web view showing the current web contents. Page events go to the ClientListener; lifecycle and
 * device events go to the AppWebViewClient, which passes them to the API dispatchers and to the
 * page's hook functions.
 */
public class AppWebView extends WebView {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebView.class.getSimpleName();

    /**
     * Page callbacks to the owner of the web view.
     */
    public interface ClientListener {
        void onPageStarted(AppWebView view, String url);

        void onPageFinished(AppWebView view, String url);

        void refreshSlideMenu();
    }

    /**
     * Set in init by every constructor and never null afterwards. All the dispatch methods below
     * rely on it.
     */
    private AppWebViewClient client;
    private ClientListener clientListener;
    private IWebViewFragment webViewFragment;

    private String injectionTargetUrl;
    private String injectionScript;
    private Bundle injectionScriptPattern;

    public AppWebView(Context context) {
        super(context);
        init();
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, so the clients and settings are in place before any load.
     */
    private void init() {
        client = WebViewClientFactory.getInstance().createClient();
        setWebViewClient(client);
        setWebChromeClient(WebChromeClientFactory.getInstance().createClient(this));

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The contents are file:// pages on disk; file access is off by default from API 30.
        settings.setAllowFileAccess(true);
        // target=_blank links and window.open reach the chrome client's onCreateWindow.
        settings.setSupportMultipleWindows(true);

        final WebContents contents = getWebContents();
        // With no current contents, the config settings keep their WebView defaults.
        final ContentsConfig config = (contents != null) ? contents.getContentsConfig() : null;
        if (config != null) {
            settings.setMediaPlaybackRequiresUserGesture(config.mediaPlaybackRequiresUserAction);
            settings.setAllowUniversalAccessFromFileURLs(config.webviewCorsSetting);
            if (!config.webViewBounces) {
                setOverScrollMode(OVER_SCROLL_NEVER);
            }
            // This setting is static, so it applies to every web view in the process, not just
            // this one.
            WebView.setWebContentsDebuggingEnabled(config.remoteWebViewDebug);
        }
    }

    public void setWebViewFragment(WebViewFragment fragment) {
        this.webViewFragment = fragment;
    }

    public void setClientListener(ClientListener listener) {
        this.clientListener = listener;
    }

    public void setInjectionTargetUrl(String url) {
        this.injectionTargetUrl = url;
    }

    public void setInjectionScript(String script) {
        this.injectionScript = script;
    }

    /**
     * Keys are regular expressions matched against the URL of a finished page, values the
     * scripts to run on it.
     */
    public void setInjectionScriptPattern(Bundle pattern) {
        this.injectionScriptPattern = pattern;
    }

    public WebContents getWebContents() {
        return ContentsManager.getInstance().getCurrentContents(getContext());
    }

    public File getWebContentsDir() {
        final WebContents contents = getWebContents();
        return (contents != null) ? contents.getWebDir(getContext()) : null;
    }

    /**
     * A null or empty URL loads the start page of the current contents; relative and local: URLs
     * are resolved into the extracted contents.
     */
    @Override
    public void loadUrl(String url) {
        url = resolveUrl(url);
        // Nothing loads when resolution leaves the URL null or empty, such as an empty URL with no
        // current contents.
        if (!TextUtils.isEmpty(url)) {
            super.loadUrl(url);
        }
    }

    /**
     * The URL is resolved as by {@link #loadUrl(String)}.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        url = resolveUrl(url);
        if (!TextUtils.isEmpty(url)) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    private String resolveUrl(String url) {
        final WebContents contents = getWebContents();
        if (contents != null) {
            // When resolution gives null, the URL is returned unchanged and loaded as given.
            final Uri uri = TextUtils.isEmpty(url) ? contents.getIndexUri(getContext())
                    : contents.resolveUri(getContext(), this, url);
            if (uri != null) {
                url = uri.toString();
            }
        }
        return url;
    }

    /**
     * Evaluates name(arg1,arg2,...) in the page with each argument in JSON form (maps become
     * objects, lists and arrays become arrays), on the UI thread.
     */
    public void callJsFunction(final ValueCallback<String> callback, final String name, final Object... args) {
        // Arguments ("pause", 3) give ["pause",3]. Stripping the brackets gives name("pause",3),
        // and no arguments give name().
        final String json = new JSONArray(Arrays.asList(args)).toString();
        final String script = name + "(" + json.substring(1, json.length() - 1) + ")";
        // evaluateJavascript must run on the UI thread, so calls from other threads are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, callback);
        } else {
            post(() -> evaluateJavascript(script, callback));
        }
    }

    /**
     * Calls the page's hook function with the event name, e.g. "pause" or "backbutton".
     */
    public void fireHookEvent(String name) {
        // This runs nativeFireHookEvent("pause") in the page, for example.
        callJsFunction(null, "nativeFireHookEvent", name);
    }

    public void onApiReady(String sessionId) {
        client.dispatchWebViewReady(this);
    }

    /**
     * Adds a warning to the console log of the current contents (shown by the console screen).
     */
    public void notifyWhitelistBlocked(String api, String url, Whitelist.WhitelistScope scope) {
        final WebContents contents = getWebContents();
        final ConsoleLogManager.LogData log = ConsoleLogManager.getInstance().addLog(
                (contents != null) ? contents.getContentsId() : null, ConsoleLogManager.LogLevel.WARNING, logTag,
                "blocked by the whitelist (" + ((api != null) ? api : scope) + "): " + url);
        // addLog may return null, and then nothing is printed.
        if (log != null) {
            log.print();
        }
    }

    /**
     * Opens the URL in a new web view: the fragment's host replaces the fragment by one loading it.
     */
    public void openNewWebView(String url) {
        if (webViewFragment != null) {
            webViewFragment.onPageLoaded(this, url);
        }
    }

    /**
     * A link with target=_blank or window.open: routed as a link that needs a visible toolbar.
     */
    void openTargetBlank(String url) {
        // Only AppWebViewClient19 and its subclasses route links, so with any other client the URL
        // is dropped. true asks for a visible toolbar.
        if (client instanceof AppWebViewClient19) {
            ((AppWebViewClient19) client).handleUriRequest(this, Uri.parse(url), true);
        }
    }

    /**
     * The page closed its window (window.close()).
     */
    void closeWindow() {
        if (webViewFragment != null) {
            webViewFragment.onClose();
        }
    }

    void handlePageStarted(String url) {
        if (clientListener != null) {
            clientListener.onPageStarted(this, url);
        }
    }

    void handlePageFinished(String url) {
        injectScripts(url);
        if (clientListener != null) {
            clientListener.onPageFinished(this, url);
        }
    }

    private void injectScripts(String url) {
        // A null URL skips both injections.
        if (url == null) {
            return;
        }
        // This is an exact string match, so a different query or fragment skips the script.
        if (injectionScript != null && url.equals(injectionTargetUrl)) {
            evaluateJavascript(injectionScript, null);
        }
        if (injectionScriptPattern != null) {
            // Every matching key runs its script, in the Bundle's key order, which is not
            // specified.
            for (String pattern : injectionScriptPattern.keySet()) {
                try {
                    // find matches anywhere in the URL, so anchor the pattern to match the whole
                    // URL. Each pattern is recompiled on every finished page.
                    if (Pattern.compile(pattern).matcher(url).find()) {
                        evaluateJavascript(injectionScriptPattern.getString(pattern), null);
                    }
                } catch (PatternSyntaxException e) {
                }
            }
        }
    }

    public void updateSlideMenu() {
        if (clientListener != null) {
            clientListener.refreshSlideMenu();
        }
    }

    /**
     * History back for the hardware back key; false when there is no page to go back to or the
     * contents turn it off (WEBVIEW_BACK).
     */
    public boolean handleBackKey() {
        final WebContents contents = getWebContents();
        final ContentsConfig config = (contents != null) ? contents.getContentsConfig() : null;
        // With no config, back navigation is allowed whenever there is history.
        if ((config != null && !config.webViewBack) || !canGoBack()) {
            return false;
        }
        goBack();
        return true;
    }

    public boolean handleKeyEvent(KeyEvent event) {
        return client.dispatchKeyEvent(this, event);
    }

    public boolean handleActivityIntent(Activity activity, Intent intent) {
        return client.dispatchActivityIntent(this, activity, intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        client.dispatchActivityResult(this, requestCode, resultCode, data);
    }

    public void onStart() {
        client.dispatchStart(this);
    }

    public void onStop() {
        client.dispatchStop(this);
    }

    @Override
    public void onPause() {
        // The client hears of a pause before the view pauses and, in onResume, of a resume after
        // it resumes.
        client.dispatchPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        client.dispatchResume(this);
    }

    public void onBackground(Activity activity) {
        client.dispatchBackground(this, activity);
    }

    public void onForeground(Activity activity) {
        client.dispatchForeground(this, activity);
    }

    /**
     * A tab's web view was shown.
     */
    public void onAppear() {
        client.dispatchAppear(this);
    }

    public void onSaveState(Bundle outState) {
        client.dispatchSavedState(this, outState);
    }

    public void onBatteryChanged(int level, boolean isPlugged) {
        client.dispatchBatteryStatus(this, level, isPlugged);
    }

    public void onConnectivityChanged(boolean isOnline) {
        client.dispatchOnlineStatus(this, isOnline);
    }

    public void onKeyboardVisibilityChanged(boolean visible) {
        client.dispatchKeyboardVisibility(this, visible);
    }

    public void onRegistrationTokenReceived(String token) {
        client.dispatchPushToken(this, token);
    }

    /**
     * From the fragment; the view itself gets onConfigurationChanged from the view hierarchy.
     */
    public void handleConfigurationChanged(Configuration newConfig) {
        client.dispatchConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This runs after super, so the client sees the view already attached.
        client.dispatchAttach(this);
    }

    @Override
    public void destroy() {
        // The client detaches the view before destroy, so nothing is dispatched to a destroyed
        // view.
        client.detachView(this);
        super.destroy();
    }
}
