/*
 * Forwards host lifecycle, device and input events from an AppWebView to every API dispatcher
 * registered under a session id, and for most of them then fires a matching JavaScript hook on the
 * page. Dispatchers enter the shared map only through onInitCompleted and leave it only in
 * detachView. routeRequest picks the dispatcher for an incoming bridge URL by its session_id query
 * value, and creates one when the URL is an init URL. Each dispatch method calls the dispatchers
 * before it makes the page call, so native handlers run first. Subclasses feed navigated URLs into
 * routeRequest through their WebViewClient callbacks.
 */
package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.fenmero.app.api.core.ApiDispatcher;
import com.fenmero.app.utilities.UrlUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This client is passed to handleApiUri as both the init and the enqueue callback, which lets a
 * dispatcher report its session id back through onInitCompleted.
 */
abstract class AppWebViewClient extends WebViewClient implements ApiDispatcher.ApiInitCompletedCallback, ApiDispatcher.ApiEnqueueCompletedCallback {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebViewClient.class.getSimpleName();

    /**
     * Maps each session id to its dispatcher. The synchronized wrapper covers single put, get and
     * remove calls. A second onInitCompleted with the same id replaces the earlier dispatcher.
     */
    private final Map<String, ApiDispatcher> dispatchers = Collections.synchronizedMap(new HashMap<String, ApiDispatcher>());
    /**
     * Holds the last dispatcher created for an init URL, weakly, so this field alone does not keep
     * it alive. routeRequest falls back to it for bridge URLs that carry no session_id.
     */
    private WeakReference<ApiDispatcher> weakDispatcher;

    @Override
    public void onInitCompleted(ApiDispatcher dispatcher, String sessionId) {
        // This is the only place the map is filled. From here on, every dispatch loop reaches the
        // dispatcher and routeRequest finds it by id.
        dispatchers.put(sessionId, dispatcher);
    }

    /**
     * Calls onWebViewClose on each registered dispatcher. Nothing is sent to the page.
     */
    void dispatchAttach(AppWebView view) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onWebViewClose(view);
        }
    }

    /**
     * Every dispatcher sees the activity result, and none of them can keep it from the others.
     */
    void dispatchActivityResult(AppWebView view, int requestCode, int resultCode, Intent data) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onActivityResult(view, requestCode, resultCode, data);
        }
    }

    void dispatchBatteryStatus(AppWebView view, int level, boolean isPlug) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onBatteryStatus(view, level, isPlug);
        }

        // The level is sorted into bands: 20 and above gives batterystatus, 10 to 19 gives
        // batterylow, and 0 to 9 gives batterycritical. A negative level such as -1 still reaches
        // the dispatchers above but fires no page event. For level 15 the page gets
        // nativeFireBatteryEvent with "batterylow", 15 and isPlug.
        String hookName;
        if (level >= 20) {
            hookName = "batterystatus";
        } else if (level >= 10) {
            hookName = "batterylow";
        } else if (level >= 0) {
            hookName = "batterycritical";
        } else {
            return;
        }
        view.callJsFunction(null, "nativeFireBatteryEvent", hookName, level, isPlug);
    }

    void dispatchBackground(AppWebView view, Activity activity) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onBackground(view, activity);
        }

        // The page's background hook fires only after every dispatcher has handled onBackground.
        view.fireHookEvent("background");
    }

    void dispatchConfigurationChanged(AppWebView view, Configuration newConfig) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onConfigurationChanged(view, newConfig);
        }

        // Only portrait and landscape map to a hook. Any other orientation value returns here,
        // after the dispatchers have already been told.
        String eventName;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            eventName = "PORTRAIT";
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            eventName = "LANDSCAPE";
        } else {
            return;
        }
        view.fireHookEvent(eventName);
    }

    /**
     * All dispatchers write into the one outState bundle, and no page event follows.
     */
    void dispatchSavedState(AppWebView view, Bundle outState) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onSaveState(view, outState);
        }
    }

    void dispatchPushToken(AppWebView view, String token) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onPushToken(view, token);
        }
        // The page is told of the token only after every dispatcher has received it.
        view.callJsFunction(null, "nativeFirePushTokenReceivedEvent", token);
    }

    void dispatchOnlineStatus(AppWebView view, boolean isOnline) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onOnlineStatus(view, isOnline);
        }
        // The page receives a plain HTML-style online or offline event that mirrors the flag.
        String eventName = isOnline ? "online" : "offline";
        view.callJsFunction(null, "nativeFireHTMLEvent", eventName);
    }

    /**
     * Every dispatcher is offered the intent, because |= does not short-circuit. The result is
     * true when any dispatcher returned true, and false for an empty map.
     */
    boolean dispatchActivityIntent(AppWebView view, Activity activity, Intent intent) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;
        boolean handled = false;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            handled |= dispatcher.onNewIntent(view, activity, intent);
        }
        return handled;
    }

    /**
     * Picks the dispatcher for one URL. A known session_id selects its entry in the map. An
     * unknown session_id gets a fresh dispatcher only if the URL is an init URL. With no
     * session_id, the weakly held dispatcher is used if it is still alive. An unknown session_id
     * on a URL that is not an init URL ends with no dispatcher.
     */
    boolean routeRequest(AppWebView view, Uri uri) {
        ApiDispatcher dispatcher = null;
        String sessionId = UrlUtility.getQueryParameter(uri, "session_id");
        if (sessionId != null) {
            dispatcher = dispatchers.get(sessionId);
            if (dispatcher == null) {
                // セッションがなければ、セッション初期化商群であるかチェックしますです。
                if (ApiDispatcher.isInitUri(uri)) {
                    // The new dispatcher is not put in the map here. It is only weakly remembered
                    // until its session enters the map through onInitCompleted.
                    dispatcher = new ApiDispatcher(view.getContext(), view);
                    weakDispatcher = new WeakReference<>(dispatcher);
                }
            }
        }
        // Both conditions are needed, so a session_id that matched nothing never borrows the
        // weakly held dispatcher.
        if ((dispatcher == null) && (sessionId == null)) {
            if (weakDispatcher != null) {
                dispatcher = weakDispatcher.get();
            }
        }
        // handleApiUri runs only when a dispatcher was found. Otherwise handled stays false.
        boolean handled = (dispatcher != null) && dispatcher.handleApiUri(uri, this, this);
        // A fenmero-api URL is the bridge's in every case: one that it does not take is dropped,
        // never opened as a link.
        return handled || "fenmero-api".equals(uri.getScheme());
    }

    boolean dispatchKeyEvent(AppWebView view, KeyEvent event) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;
        boolean handled = false;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            handled |= dispatcher.onKeyEvent(view, event);
        }

        // Hooks fire on key down only, so one press gives one event. Key up and unlisted keys fire
        // nothing; for example, a back press fires backbutton once. The return value reflects only
        // the dispatchers, not whether a hook fired.
        String key = null;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    key = "backbutton";
                    break;
                case KeyEvent.KEYCODE_MENU:
                    key = "menubutton";
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    key = "searchbutton";
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    key = "volumeupbutton";
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    key = "volumedownbutton";
                    break;
                default:
                    break;
            }
        }
        if (key != null) {
            view.fireHookEvent(key);
        }
        return handled;
    }

    /**
     * セッションの破棄
     */
    void detachView(AppWebView webView) {
        ApiDispatcher dispatcher;
        String sessionId;
        // Session ids are gathered first and removed after the loop, because removing entries
        // while walking the entry set would break the iteration.
        ArrayList<String> removeList = new ArrayList<>();

        Set<Map.Entry<String, ApiDispatcher>> dispatcherList = dispatchers.entrySet();
        for (Iterator<Map.Entry<String, ApiDispatcher>> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ApiDispatcher> entry = iterator.next();
            sessionId = entry.getKey();
            dispatcher = entry.getValue();
            // Dispatchers are matched by identity, so only those bound to this exact view are
            // destroyed. Each one gets onWebViewDestroyed before its entry is removed.
            if (webView == dispatcher.getWebView()) {
                dispatcher.onWebViewDestroyed(webView);
                removeList.add(sessionId);
            }
        }

        for (Iterator<String> iterator = removeList.iterator(); iterator.hasNext(); ) {
            dispatchers.remove(iterator.next());
        }
        removeList.clear();
    }

    void dispatchForeground(AppWebView view, Activity activity) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onForeground(view, activity);
        }
        // The page's foreground hook fires after every dispatcher has run onForeground.
        view.fireHookEvent("foreground");
    }

    void dispatchKeyboardVisibility(AppWebView view, boolean isShow) {

        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onKeyboardVisibility(view, isShow);
        }
        // The JS function is chosen by the flag, and it is called with no arguments.
        view.callJsFunction(null, isShow ? "nativeFireKeyboardShownEvent" : "nativeFireKeyboardHiddenEvent");

    }

    /**
     * Calls onWebViewCreated on every dispatcher without a page event. dispatchAppear makes the
     * same call and also fires appear.
     */
    void dispatchWebViewReady(AppWebView view) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onWebViewCreated(view);
        }
    }

    void dispatchPause(AppWebView view) {

        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onPause(view);
        }
        // The pause hook follows the dispatchers, just as resume does below.
        view.fireHookEvent("pause");
    }

    void dispatchResume(AppWebView view) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onResume(view);
        }
        view.fireHookEvent("resume");
    }

    /**
     * Stop and start reach only the dispatchers. Neither fires a page hook.
     */
    void dispatchStop(AppWebView view) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;
        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onStop(view);
        }
    }

    void dispatchStart(AppWebView view) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;
        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onStart(view);
        }
    }

    void dispatchAppear(AppWebView view) {
        ApiDispatcher dispatcher;
        Collection<ApiDispatcher> dispatcherList;

        dispatcherList = dispatchers.values();
        for (Iterator<ApiDispatcher> iterator = dispatcherList.iterator(); iterator.hasNext(); ) {
            dispatcher = iterator.next();
            dispatcher.onWebViewCreated(view);
        }
        // The page gets an HTML-style appear event once every dispatcher has run onWebViewCreated.
        view.callJsFunction(null, "nativeFireHTMLEvent", "appear");
    }

    /**
     * Enqueue completion needs no action here, because only init completion changes the map.
     */
    @Override
    public void onEnqueueCompleted(ApiDispatcher dispatcher, String sessionId) {
    }
}
