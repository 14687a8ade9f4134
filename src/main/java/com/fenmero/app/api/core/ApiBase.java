package com.fenmero.app.api.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.ui.views.AppWebView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for native APIs called from web contents. Subclasses register named handlers, and
 * results go back through the connector.
 */
public class ApiBase {
    private static final String LOG_TAG = "Fenmero_" + ApiBase.class.getSimpleName();

    /**
     * The callback type for API methods with no arg.
     */
    @FunctionalInterface
    protected interface FenmeroApiNoArgMethod {
        boolean invoke(@Nullable String logId);
    }

    /**
     * The callback type for API methods with an object-type arg.
     */
    @FunctionalInterface
    @SuppressWarnings("unused")
    public interface FenmeroApiObjectArgsMethod {
        boolean invoke(@Nullable String logId, @Nullable JSONObject args);
    }

    /**
     * The callback type for API methods with an array-type arg.
     */
    @FunctionalInterface
    protected interface FenmeroApiArrayArgsMethod {
        boolean invoke(@Nullable String logId, @Nullable JSONArray args);
    }

    /**
     * キーイベントをAPIレイヤーに伝えるためのインテント: アクション
     */
    public static final String INTENT_ACTION_KEY_EVENT = ApiBase.class.getName() + ".ACTION_KEY_EVENT";
    /**
     * キーイベントをAPIレイヤーに伝えるためのインテント: {@link #INTENT_ACTION_KEY_EVENT}
     * で使われる {@link ApiKeyEvent} のキー。
     */
    public static final String INTENT_PARCELABLE_KEY_EVENT = "KEY_EVENT";

    @NonNull
    protected final Context context;

    /**
     * キーが API 名、値がその API メソッドの情報であるマップ。
     */
    @NonNull
    private final Map<String, ApiMethodInfo> apiMethods;

    private ApiConnector connector;

    private String appId;

    protected ApiBase(@NonNull Context context) {
        this.context = context;
        apiMethods = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Until a connector is set, every reply, reject and event is silently dropped.
     */
    void setConnector(@Nullable ApiConnector connector) {
        this.connector = connector;
    }

    void setAppId(@Nullable String appId) {
        this.appId = appId;
    }

    @SuppressWarnings("SameParameterValue")
    protected void sendToWebView(@NonNull String apiFunction,
                                          @Nullable Object args,
                                          @Nullable ValueCallback<String> jsCallback) {
        // Calls are dropped unless both the connector and the app id are set.
        if (connector != null && appId != null) {
            connector.callNative(appId, apiFunction, args, jsCallback);
        }
    }

    /**
     * 名前付き引数のフォーマットを返す。子クラスで適宜オーバーライドしてください。
     * 登録されていなければ {@link #getDefaultArgNames()} の値を返す。
     *
     * @param apiFunction 関数名
     * @return 引数名の配列、なければnull
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @Nullable
    public String[] getArgNames(@Nullable String apiFunction) {
        if (apiFunction != null) {
            final ApiMethodInfo methodInfo = apiMethods.get(apiFunction);
            if (methodInfo != null && methodInfo.argNames != null) return methodInfo.argNames;
        }
        return getDefaultArgNames();
    }

    @Nullable
    protected String[] getDefaultArgNames() {
        return null;
    }

    /**
     * APIコールを受け取り、登録されたメソッドで処理する。
     */
    final void dispatchMethod(@Nullable String logId, @NonNull String apiFunction, @Nullable Object args) {
        boolean handled = false;
        final ApiMethodInfo methodInfo = apiMethods.get(apiFunction);
        if (methodInfo != null) {
            if (args instanceof JSONObject) {
                if (methodInfo.objectArgsMethod != null) {
                    handled = methodInfo.objectArgsMethod.invoke(logId, (JSONObject) args);
                }
            } else if (args instanceof JSONArray) {
                if (methodInfo.arrayArgsMethod != null) {
                    handled = methodInfo.arrayArgsMethod.invoke(logId, (JSONArray) args);
                }
            } else {
                if (methodInfo.noArgMethod != null) {
                    handled = methodInfo.noArgMethod.invoke(logId);
                } else if (methodInfo.objectArgsMethod != null) {
                    handled = methodInfo.objectArgsMethod.invoke(logId, null);
                } else if (methodInfo.arrayArgsMethod != null) {
                    handled = methodInfo.arrayArgsMethod.invoke(logId, null);
                }
            }
        }
        // Unknown names and handlers returning false both reject the web call with no data.
        if (!handled) {
            sendEvent(logId, null);
        }
    }

    /**
     * Reply to the passed Web reference for success.
     *
     * @param logId Web callback id for success.
     */
    protected void reply(@Nullable String logId) {
        if (connector == null) return;
        connector.resolve(logId);
    }

    /**
     * Reply to the passed Web reference for success.
     *
     * @param logId Web callback id for success.
     * @param data arg to be passed to Web reference.
     */
    protected void sendEventWithResult(@Nullable String logId, Object data) {
        if (connector == null) return;
        connector.resolve(logId, data);
    }

    /**
     * Reply to the passed Web reference for failure.
     *
     * @param logId Web callback id.
     */
    protected void notifyWeb(@Nullable String logId) {
        if (connector == null) return;
        connector.reject(logId);
    }

    /**
     * Reply to the passed Web reference for failure.
     *
     * @param logId Web callback id.
     * @param data arg to be passed to Web reference.
     */
    protected void sendEvent(@Nullable String logId, Object data) {
        if (connector == null) return;
        connector.reject(logId, data);
    }

    /**
     * Notify data to Web reference.
     *
     * @param logId Web callback id.
     * @param data arg to be passed to Web reference.
     */
    protected void notifyWebWithData(@Nullable String logId, Object data) {
        if (connector == null) return;
        connector.fireEvent(logId, data);
    }

    /**
     * コンテンツのIDを取得。
     */
    @Nullable
    protected String getContentsId() {
        WebContents webContents = getWebContents();
        return (webContents != null) ? webContents.getContentsId() : null;
    }

    /**
     * コンテンツのディレクトリを取得。
     */
    @Nullable
    protected File getContentsDir() {
        String contentsId = getContentsId();
        if (contentsId == null) return null;
        return ContentsManager.getInstance().getExtractedDir(context, contentsId);
    }

    /**
     * このAPIのAppIdを取得します。
     */
    @Nullable
    protected String getAppId() {
        return appId;
    }

    /**
     * WebContentsを取得。
     */
    @Nullable
    protected WebContents getWebContents() {
        AppWebView webView = getWebView();
        return (webView != null) ? webView.getWebContents() : null;
    }

    /**
     * WebViewを取得。
     */
    @Nullable
    protected AppWebView getWebView() {
        return (connector != null) ? connector.getWebView() : null;
    }

    /**
     * このAPIが管理しているContentsConfigを取得する。
     */
    @Nullable
    protected ContentsConfig getContentsConfig() {
        WebContents webContents = getWebContents();
        return (webContents != null) ? webContents.getContentsConfig() : null;
    }

    /**
     * コンテンツのリソースURIを、WebContents を通して端末内のファイルURIに変換。
     */
    @Nullable
    protected Uri resolveUri(String resourceUri) {
        WebContents webContents = getWebContents();
        return (webContents != null) ? webContents.resolveUri(context, getWebView(), resourceUri) : null;
    }

    /**
     * このAPIコールにおける、ホワイトリストチェック。
     */
    protected boolean isWhitelisted(@NonNull String api, @NonNull String uri) {
        Whitelist whitelist = getWhitelist();
        return whitelist == null || whitelist.isAllowedForApi(api, uri);
    }

    /**
     * このAPIコールにおける、ホワイトリストチェック。APIのパラメーターも検索対象に入れる。
     */
    protected boolean isWhitelistedWithPath(@NonNull String api, @NonNull String method, @NonNull String uri) {
        Whitelist whitelist = getWhitelist();
        return whitelist == null || whitelist.isAllowedForApiParam(api, method, uri);
    }

    /**
     * アプリのホワイトリストを取得。
     *
     * @return アプリのホワイトリスト。WebContentsがなかったり、WhiteList がなければヌルを返す。
     */
    @Nullable
    protected Whitelist getWhitelist() {
        WebContents webContents = getWebContents();
        return (webContents != null) ? webContents.getWhitelist() : null;
    }

    /**
     * このAPIの管理しているコンテンツコンフィグを取得する。
     */
    @Nullable
    protected ContentsConfig getCurrentContentsConfig() {
        WebContents webContents = getWebContents();
        return (webContents != null) ? webContents.getContentsConfig() : null;
    }

    protected void registerMethod(@NonNull String apiFunctionName, @NonNull FenmeroApiObjectArgsMethod method) {
        registerMethodWithArgNames(apiFunctionName, method, null);
    }

    protected void registerMethodWithArgNames(@NonNull String apiFunctionName,
                                              @NonNull FenmeroApiObjectArgsMethod method,
                                              @Nullable String[] argNames) {
        // Registering the same name again replaces the earlier handler and its argument names.
        apiMethods.put(apiFunctionName, new ApiMethodInfo(method, argNames));
    }

    protected void startActivity(@NonNull Intent intent) {
        // Nothing is started when the context is not an Activity.
        if (context instanceof Activity) {
            ((Activity) context).startActivity(intent);
        }
    }

    /**
     * JavaScriptに名前付きの値を送信する。
     *
     * @param method JavaScriptでコールバックされるハンドラ名
     * @param value ハンドラに渡される値
     */
    protected void emit(@NonNull String method, @Nullable Object value) {
        sendToWebView(method, value, null);
    }

    /**
     * JavaScriptに名前無しのシグナルを送信する。
     *
     * @param method JavaScriptでコールバックされるハンドラ名
     */
    protected void emit(@NonNull String method) {
        emit(method, null);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    protected void onResume() {
    }

    /**
     * Called when the activity loses focus.
     */
    protected void onPause() {
    }

    /**
     * Called when the device goes online or offline.
     */
    protected void onOnlineStatus(boolean isOnline) {
    }

    /**
     * Called when an activity is destroyed.
     */
    protected void onDestroy() {
    }

    /**
     * Sent when the contents is becoming visible.
     */
    protected void onShow() {
    }

    /**
     * Called when a push registration token is received.
     */
    protected void onPushToken(@NonNull String token) {
    }

    /**
     * Sent when the contents is no longer visible.
     */
    protected void onHide() {
    }

    /**
     * Sent when receive an intent in activity.
     */
    protected boolean onNewIntent(@NonNull Intent intent) {
        return false;
    }

    /**
     * Sent when application was backgrounded.
     */
    protected void onBackground() {
    }

    /**
     * Sent when application was foregrounded.
     */
    protected void onForeground() {
    }

    protected void startActivityForResult(@NonNull Intent intent, int requestCode) {
        // Nothing is started when the context is not an Activity, so no result arrives.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    protected void onStart() {
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    protected void onStop() {
    }

    /**
     * Called when the screen turns to portrait orientation.
     */
    protected void onPortrait() {
    }

    /**
     * Called when the screen turns to landscape orientation.
     */
    protected void onLandscape() {
    }

    protected void onAttachWebView(@NonNull AppWebView webView) {
    }

    /**
     * キーイベントリスナを有効に。
     */
    protected void registerKeyEventReceiver() {
        // Uses a local broadcast, so only key events sent inside this app arrive. Each register
        // should be paired with an unregister.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(keyEventReceiver, new IntentFilter(INTENT_ACTION_KEY_EVENT));
    }

    /**
     * キーイベントリスナを無効に。
     */
    protected void unregisterKeyEventReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(keyEventReceiver);
    }

    protected void onKeyEvent(@NonNull KeyEvent keyEvent) {
    }

    protected void onSaveState(@Nullable Bundle outState) {
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    protected void onBatteryStatus(@SuppressWarnings("unused") int level,
                                   boolean isPlugged) {
    }

    /**
     * Called when the soft keyboard is shown or hidden.
     */
    protected void onKeyboardVisibility(boolean visible) {
    }

    private final BroadcastReceiver keyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (INTENT_ACTION_KEY_EVENT.equals(action)) {
                final Parcelable p = intent.getParcelableExtra(INTENT_PARCELABLE_KEY_EVENT);
                // Events of any other parcelable type are ignored.
                if (p instanceof ApiKeyEvent) {
                    final ApiKeyEvent event = (ApiKeyEvent) p;
                    onKeyEvent(event.toKeyEvent());
                }
            }
        }
    };

    /**
     * APIメソッドのコールバックメソッドインターフェースと引数名をひとからげにしておく。
     */
    private class ApiMethodInfo {
        final FenmeroApiNoArgMethod noArgMethod;
        final FenmeroApiObjectArgsMethod objectArgsMethod;
        final FenmeroApiArrayArgsMethod arrayArgsMethod;
        final String[] argNames;

        ApiMethodInfo(@NonNull FenmeroApiObjectArgsMethod m, @Nullable String[] n) {
            noArgMethod = null;
            objectArgsMethod = m;
            arrayArgsMethod = null;
            argNames = n;
        }
    }
}
