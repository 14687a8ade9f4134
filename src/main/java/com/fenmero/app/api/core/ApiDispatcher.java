/*
 * Handles fenmero-api URLs for one AppWebView. /init exchanges session and device data with the
 * page through nativeOnReady, then creates the ApiConnector; /enqueue pulls one command through
 * nativeDeque, and pulling repeats while the command reports remaining items. Each parsed command
 * is routed by instanceId to a cached ApiBase, created on first use through ApiManager, and run on
 * the dispatcher's own ApiExecutor thread. A command whose declared permissions are missing waits
 * in executableQueue until onPermissionsResult. Lifecycle calls are passed to every cached API,
 * and onWebViewDestroyed tears down the cache, the connector and the executor.
 */
package com.fenmero.app.api.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.contents.ContentsInfo;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.views.AppWebView;
import com.fenmero.app.utilities.StringUtility;
import com.fenmero.app.utilities.UUIDUtility;
import com.fenmero.app.utilities.UrlUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the fenmero-api URL scheme to native API objects for one web view. It pulls commands
 * from JS, creates API instances lazily per instanceId, and holds back commands until runtime
 * permissions are granted.
 */
public final class ApiDispatcher implements BaseAppActivity.RequestPermissionsResultCallback {
    /**
     * Starts the executor's looper thread at once; the thread lives until onWebViewDestroyed quits
     * it.
     */
    public ApiDispatcher(Context context, AppWebView webView) {
        this.context = context;
        this.webView = webView;
        executor = new ApiExecutor();
        executor.startLooperThread();
    }

    private void dequeueIfRemaining(ApiCommand command) {
        final long MIN_REMAIN_ITEMS = 0;

        // A remainApis of 0 or less ends the pull chain; a positive count pulls again with no URI
        // and no callback. For example, remainApis 2 pulls the next command, and remainApis 0
        // stops.
        if (MIN_REMAIN_ITEMS >= command.remainApis) {
            return;
        }

        // Posting puts the next pull on the view's message queue instead of nesting it inside the
        // current JS callback.
        webView.post(() -> handleDequeue(null, null));
    }

    /**
     * A request that does not parse returns before dequeueIfRemaining, since its remainApis cannot
     * be read, so the pull chain stops there.
     */
    private void dispatchCommand(String rawCommand) {
        ApiCommand command = ApiCommand.parse(rawCommand);
        if (command == null) {
            return;
        }

        // Commands from another session are skipped but still keep the chain going. Before init
        // completes, sessionId is null, so equals is false and every command is skipped.
        if (!command.sessionId.equals(sessionId)) {
            dequeueIfRemaining(command);
            return;
        }

        // The lock covers lookup, creation and insertion together, so two commands for a new
        // instanceId cannot create two objects.
        synchronized (apiInstances) {
            ApiBase apiObject = apiInstances.get(command.instanceId);
            // APIs are created only once init has set connector. The object is cached under the
            // page's instanceId, so later commands with the same id reach the same object.
            if(apiObject == null && connector != null) {
                apiObject = ApiManager.getInstance().createApiByName(context, command.className, connector, command.instanceId);
                if(apiObject != null) {
                    apiInstances.put(command.instanceId, apiObject);
                }
            }
            if(apiObject != null) {
                executeCommand(apiObject, command);
            } else if (connector != null) {
                // No API of that class name: the page's call is rejected.
                connector.reject(command.transactionId);
            }
        }
        dequeueIfRemaining(command);
    }

    /**
     * Needs no dispatcher instance: only the scheme fenmero-api together with the path /init
     * matches.
     */
    public static boolean isInitUri(Uri uri) {
        return "fenmero-api".equals(uri.getScheme()) && "/init".equals(uri.getPath());
    }

    /**
     * Always reports the URI as handled, even before init, when the sessionId sent is still null.
     * The JS reply is the next command string. The enqueue callback runs before that command is
     * dispatched and receives the session_id parameter of the /enqueue URI; it is null on the
     * posted pulls from dequeueIfRemaining.
     */
    private boolean handleDequeue(Uri uri, ApiEnqueueCompletedCallback completedCallback) {
        Map<String, Object> args = new HashMap<>();
        args.put("sessionId", sessionId);
        webView.callJsFunction(
                (String commandString) -> {
                    if (completedCallback != null) {
                        completedCallback.onEnqueueCompleted(this, UrlUtility.getQueryParameter(uri, "session_id"));
                    }
                    dispatchCommand(StringUtility.unquote(commandString));
                },
                "nativeDeque",
                args
        );
        return true;
    }

    /**
     * Returns false only when the URI has no session_id; otherwise it sends nativeOnReady and
     * returns true. The dispatcher's sessionId and connector are set later, inside the JS reply.
     */
    private boolean handleInit(Uri uri, ApiInitCompletedCallback completedCallback) {
        final int INTERFACE_DEVICE_READY_EVENT = 2002;
        final int MIN_PROTOCOL_VERSION = 2;

        String webSessionId = UrlUtility.getQueryParameter(uri, "session_id");
        String protocolString = UrlUtility.getQueryParameter(uri, "protocol");
        // A missing or non-numeric protocol stays 0, and the interface parameter is then never
        // read. The page is handled as interface version 0: its own session id is kept and no
        // device-ready event is fired.
        int protocol = 0;
        if (protocolString != null) {
            try {
                protocol = Integer.valueOf(protocolString, 10);
            } catch (NumberFormatException ex) {
            }
        }
        int interfaceVersion = 0;
        if (MIN_PROTOCOL_VERSION <= protocol) {
            String interfaceString = UrlUtility.getQueryParameter(uri, "interface");
            if (interfaceString != null) {
                try {
                    interfaceVersion = Integer.valueOf(interfaceString, 10);
                } catch (NumberFormatException ex) {
                }
            }

            String version = UrlUtility.getQueryParameter(uri, "version");
            if (version != null) {
                try {
                    Integer.valueOf(version, 10);
                } catch (NumberFormatException ex) {
                }
            }
        }

        if (webSessionId == null) {
            return false;
        }

        // A fresh lowercase id is made on every init and sent to the page as nativeSessionId. It
        // becomes the dispatcher's session id only for interface versions of 2002 or more.
        String uuid = UUIDUtility.generateUuid().toLowerCase();

        BaseAppPreferences preference = BaseAppPreferences.getInstance();
        String deviceId = preference.getUuid(context);
        // When the preferences return no device id, a new one is generated and passed to
        // setUniqueId before use.
        if (deviceId == null) {
            deviceId = UUIDUtility.generateUuid();
            preference.setUniqueId(context, deviceId);
        }
        String deviceUuid_rfc4122 = UUIDUtility.toRfc4122(deviceId);
        String deviceUuid_rfc_4122 = UUIDUtility.toRfc4122Compat(deviceId);

        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("platformName", "Android");
        deviceInfo.put("platformVersion", android.os.Build.VERSION.RELEASE);
        deviceInfo.put("modelName", android.os.Build.MODEL);
        deviceInfo.put("uuid", deviceId);
        deviceInfo.put("uuid_rfc4122", deviceUuid_rfc4122);
        deviceInfo.put("uuid_rfc_4122", deviceUuid_rfc_4122);
        deviceInfo.put("fenmero", "2.17.3");
        deviceInfo.put("fenmero_num", 2.017003);
        String packageName = context.getPackageName();
        deviceInfo.put("package_name", packageName);
        deviceInfo.put("fenmero_type", "product");

        // With no current contents, the page gets an empty contents map rather than a missing key.
        ContentsInfo ci = ContentsManager.getInstance().getCurrentContentsInfo(context);
        Map<String, Object> contentsInfo = new HashMap<>();
        if (ci != null) {
            contentsInfo.put("localVersion", ci.localVersion);
        }

        Map<String, Object> args = new HashMap<>();
        args.put("sessionId", webSessionId);
        args.put("baseAppVersion", "2.17.3");
        args.put("device", deviceInfo);
        args.put("nativeSessionId", uuid);
        args.put("protocolVersion", CURRENT_PROTOCOL_VERSION);
        args.put("contents", contentsInfo);
        // getLongVersionCode exists only from Android P, so older devices report the int
        // versionCode. If the package lookup fails, appVersion and buildVersion are both left out.
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            args.put("appVersion", packageInfo.versionName);
            if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                args.put("buildVersion", packageInfo.getLongVersionCode());
            } else {
                args.put("buildVersion", packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }

        // Copied into a final local so the lambda below can read it.
        final int clientInterfaceVersion = interfaceVersion;
        webView.callJsFunction(
                (String commandString) -> {
                    // The reply is either a JSON object carrying sessionId and webViewInstanceId,
                    // or a plain JSON string. A reply that is not an object fails to parse, leaves
                    // instanceId null, and is passed to StringUtility.unquote to give the session
                    // id.
                    String jsSessionId = null;
                    String instanceId = null;
                    try {
                        JSONObject jo = new JSONObject(commandString);
                        jsSessionId = jo.optString("sessionId", null);
                        instanceId = jo.optString("webViewInstanceId", null);
                    } catch (JSONException ex) {
                    }
                    if (jsSessionId == null) {
                        jsSessionId = StringUtility.unquote(commandString);
                    }
                    // Example: interface 2001 keeps the page's session id; 2002 or more switches
                    // to the native uuid and also fires the device-ready event below.
                    if (INTERFACE_DEVICE_READY_EVENT > clientInterfaceVersion) {
                        sessionId = jsSessionId;
                    } else {
                        sessionId = uuid;
                    }
                    webViewInstanceId = instanceId;
                    // Each init replaces the connector, so rejects and events sent after it carry
                    // the session id chosen here.
                    connector = new ApiConnector(webView, sessionId, webViewInstanceId);

                    if (INTERFACE_DEVICE_READY_EVENT <= clientInterfaceVersion) {
                        webView.callJsFunction(null, "nativeFireDeviceReadyEvent");
                    }

                    // The init callback runs before webView.onApiReady, and both receive the same
                    // chosen session id.
                    if (completedCallback != null) {
                        completedCallback.onInitCompleted(this, sessionId);
                    }

                    webView.onApiReady(sessionId);
                },
                "nativeOnReady",
                args
        );

        return true;
    }

    /**
     * Only the fenmero-api scheme with path /init or /enqueue is handled; any other URI returns
     * false.
     */
    public boolean handleApiUri(Uri uri, ApiInitCompletedCallback initCallback, ApiEnqueueCompletedCallback enqueueCallback) {
        if ("fenmero-api".equals(uri.getScheme())) {
            String path = uri.getPath();
            if ("/init".equals(path)) {
                return handleInit(uri, initCallback);
            } else if ("/enqueue".equals(path)) {
                return handleDequeue(uri, enqueueCallback);
            }
        }
        return false;
    }

    public AppWebView getWebView() {
        return webView;
    }

    /**
     * Never consumes a key event.
     */
    public boolean onKeyEvent(AppWebView webView, KeyEvent event) {
        return false;
    }

    /**
     * Returns true only when the result holds some of the permissions the API declares for the
     * method and every one of them has matchResult. Declared permissions that were not asked (held
     * already, or skipped) do not count. An API that declares none always matches.
     */
    private static boolean matchesPermissionResult(ApiBase apiObject, ApiCommand command, String[] permissions, int[] grantResults, int matchResult) {
        // The names getArgNames returns for the method are read as permission names; null means
        // the method declares none.
        String[] apiPermissions = apiObject.getArgNames(command.methodName);
        if (apiPermissions == null) {
            return true;
        }

        List<String> askPermissions = Arrays.asList(permissions);
        int askCount = 0;
        int matchCount = 0;
        for (String apiPermission : apiPermissions) {
            int i = askPermissions.indexOf(apiPermission);
            // The bound on grantResults keeps a result array shorter than permissions from
            // throwing.
            if ((i >= 0) && (i < grantResults.length)) {
                askCount += 1;
                if (matchResult == grantResults[i]) {
                    matchCount += 1;
                }
            }
        }
        // Example: the method declares CAMERA and RECORD_AUDIO, and the result lists only CAMERA,
        // denied: askCount 1, matchCount 1, so true. If both were asked, with CAMERA denied and
        // RECORD_AUDIO granted, askCount is 2 and matchCount 1, so false and the command stays
        // queued.
        return (0 < askCount) && (askCount == matchCount);
    }

    /**
     * Lists the declared permissions not yet granted, leaving out those this Android version does
     * not ask for. A null declaration gives an empty array, which hasAllPermissions reads as all
     * held.
     */
    private static String[] missingPermissions(Context context, ApiBase apiObject, ApiCommand command) {
        List<String> permissions = new ArrayList<>();

        String[] apiPermissions = apiObject.getArgNames(command.methodName);
        if (apiPermissions == null) {
            return permissions.toArray(new String[permissions.size()]);
        }

        for (String apiPermission : apiPermissions) {
            if (apiPermission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
                // バックグランド位置情報の利用権限を要求するのはAndroid10から
                continue;
            }
            // From Android 13 the storage permissions are never granted; the app's own external
            // files, where the camera and capture APIs write, need none.
            if ((apiPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || apiPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    && Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                continue;
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, apiPermission)) {
                permissions.add(apiPermission);
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    private static boolean hasAllPermissions(Context context, ApiBase apiObject, ApiCommand command) {
        return 0 == missingPermissions(context, apiObject, command).length;
    }

    /**
     * Locks on the list itself, the same monitor used by its synchronized wrapper,
     * executeNextQueued and onPermissionsResult.
     */
    private void clearExecutableQueue() {
        synchronized (executableQueue) {
            executableQueue.clear();
        }
    }

    /**
     * Runs the method on the executor thread only when every permission is held. Once
     * onWebViewDestroyed has cleared executor, the command is dropped with no reply.
     */
    private void executeCommand(ApiBase apiObject, ApiCommand command) {
        if (hasAllPermissions(context, apiObject, command)) {
            if (executor == null) {
                return;
            }
            // After each executed method, one waiting command is retried, so queued commands drain
            // one at a time as earlier ones finish.
            executor.execute(() -> {
                apiObject.dispatchMethod(command.transactionId, command.methodName, command.args);
                executeNextQueued();
            });
        } else {
            requestPermissions(apiObject, command);
        }
    }

    /**
     * Takes at most the head of the queue. executeCommand either runs it or, while permissions are
     * still missing and context is a BaseAppActivity, asks again and appends it at the tail.
     */
    private void executeNextQueued() {
        synchronized (executableQueue) {
            for (Iterator i = executableQueue.iterator(); i.hasNext(); ) {
                ApiExecutableSet q = (ApiExecutableSet) i.next();
                i.remove();
                executeCommand(q.base, q.command);
                break;
            }
        }
    }

    /**
     * Passes the transaction id to notifyWeb on the executor thread; after destroy, it does
     * nothing.
     */
    private void notifyPermissionDenied(ApiBase apiObject, ApiCommand command) {
        if (executor == null) {
            return;
        }
        executor.execute(() -> apiObject.notifyWeb(command.transactionId));
    }

    private void requestPermissions(ApiBase apiObject, ApiCommand command) {
        if (!(context instanceof BaseAppActivity)) {
            return;
        }

        // 本当に権限を持っていない場合のみダイアログを表示する
        String[] permissions = missingPermissions(context, apiObject, command);
        ((BaseAppActivity) context).requestPermissions(permissions, this);
        // The command is queued after the permission request is made and runs or is rejected in
        // onPermissionsResult. When another request was still pending, it asks after that one's
        // result. When context is not a BaseAppActivity, the command is dropped with no reply.
        executableQueue.add(new ApiExecutableSet(apiObject, command));
    }

    @Override
    public void onPermissionsResult(BaseAppActivity activity, String[] permissions, int[] grantResults) {
        // Every waiting command whose permissions are now all granted runs, and every one whose
        // asked permissions were all denied is rejected. The others stay in the queue and ask in
        // turn through executeNextQueued.
        synchronized (executableQueue) {
            for (Iterator i = executableQueue.iterator(); i.hasNext(); ) {
                ApiExecutableSet q = (ApiExecutableSet) i.next();
                // hasAllPermissions rechecks the device state rather than grantResults, so a
                // command is freed even by a grant from another request.
                if (hasAllPermissions(context, q.base, q.command)) {
                    // 権限エラーを解消したのでコマンドを実行することができる
                    i.remove();
                    // executeCommand only schedules the work. The executor's follow-up call to
                    // executeNextQueued waits for this lock, so it cannot change the queue during
                    // the loop.
                    executeCommand(q.base, q.command);
                } else if (matchesPermissionResult(q.base, q.command, permissions, grantResults, PackageManager.PERMISSION_DENIED)) {
                    // 権限エラーをユーザーが解消しなかったとして通知する
                    i.remove();
                    notifyPermissionDenied(q.base, q.command);
                }
            }
        }

        // Posted, so that it runs after the activity has ended this request: a command that could
        // not ask while it was pending asks now.
        webView.post(this::executeNextQueued);
    }

    public void onWebViewCreated(AppWebView webView) {
    }

    /**
     * Calls onAttachWebView on each API with the closing view, then fires onWebViewClosed to the
     * page. That event is skipped when connector is null or init gave no web view instance id.
     */
    public void onWebViewClose(AppWebView webView) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onAttachWebView(webView);
            }
        }
        if(connector != null) {
            connector.fireEvent("onWebViewClosed", null);
        }
    }

    /**
     * The order matters. The queue is cleared first so no waiting command runs, then the APIs are
     * destroyed and forgotten. Clearing connector means later commands neither create APIs nor get
     * rejected. Quitting and nulling the executor makes executeCommand and notifyPermissionDenied
     * return early.
     */
    public void onWebViewDestroyed(AppWebView webView) {
        clearExecutableQueue();
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onDestroy();
            }
            apiInstances.clear();
        }
        connector = null;
        if (executor != null) {
            executor.quitLooper();
            executor = null;
        }
    }

    /**
     * Each API gets onBackground and then onHide; onForeground is the mirror pair, with
     * onForeground and then onShow.
     */
    public void onBackground(AppWebView webView, Activity activity) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onBackground();
                apiObject.onHide();
            }
        }
    }

    public void onForeground(AppWebView webView, Activity activity) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onForeground();
                apiObject.onShow();
            }
        }
    }

    public void onActivityResult(AppWebView webView, int requestCode, int resultCode, Intent data) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onResume(AppWebView webView) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onResume();
            }
        }
    }

    public void onPause(AppWebView webView) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onPause();
            }
        }
    }

    public void onStop(AppWebView webView) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onStop();
            }
        }
    }

    public void onStart(AppWebView webView) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onStart();
            }
        }
    }

    /**
     * |= does not short-circuit, so every API sees the intent even after one returns true. The
     * result is true if any of them did.
     */
    public boolean onNewIntent(AppWebView webView, Activity activity, Intent newIntent) {
        boolean closedWebView = false;

        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                closedWebView |= apiObject.onNewIntent(newIntent);
            }
        }

        return closedWebView;
    }

    public void onOnlineStatus(AppWebView webView, boolean isOnline) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onOnlineStatus(isOnline);
            }
        }
    }

    public void onPushToken(AppWebView webView, String token) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onPushToken(token);
            }
        }
    }

    public void onSaveState(AppWebView webView, Bundle outState) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onSaveState(outState);
            }
        }
    }

    public void onConfigurationChanged(AppWebView webView, Configuration newConfig) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                // Orientations other than landscape and portrait, such as undefined, call neither
                // hook.
                switch (newConfig.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        apiObject.onLandscape();
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        apiObject.onPortrait();
                        break;
                }
            }
        }
    }

    public void onBatteryStatus(AppWebView webView, int level, boolean isPlugged) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onBatteryStatus(level, isPlugged);
            }
        }
    }

    public void onKeyboardVisibility(AppWebView webView, boolean isVisible) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onKeyboardVisibility(isVisible);
            }
        }
    }

    /**
     * Calls onBackground only, without the onHide that onBackground(webView, activity) adds.
     */
    public void onDestroyView(AppWebView webView) {
        synchronized (apiInstances) {
            for (ApiBase apiObject : apiInstances.values()) {
                apiObject.onBackground();
            }
        }
    }

    /**
     * Receives the session id the dispatcher chose in the nativeOnReady reply, before
     * webView.onApiReady runs.
     */
    public interface ApiInitCompletedCallback {
        void onInitCompleted(ApiDispatcher apiDispatcher, String sessionId);
    }

    /**
     * Its sessionId is the session_id parameter of the /enqueue URI, not the dispatcher's own
     * session id.
     */
    public interface ApiEnqueueCompletedCallback {
        void onEnqueueCompleted(ApiDispatcher apiDispatcher, String sessionId);
    }

    private final Context context;
    private final AppWebView webView;
    private ApiExecutor executor;
    /**
     * The maps are synchronized wrappers, but iteration still needs an explicit lock on the
     * collection, which is why every loop over apiInstances sits inside a synchronized block.
     */
    private final Map<String, ApiBase> apiInstances = Collections.synchronizedMap(new HashMap<>());
    /**
     * Commands waiting for permissions, in arrival order; retried commands go back to the tail.
     */
    private final List<ApiExecutableSet> executableQueue = Collections.synchronizedList(new LinkedList<>());

    /**
     * Pairs a waiting command with the API object that will run it, so no lookup is needed when it
     * is retried.
     */
    private static class ApiExecutableSet {
        ApiExecutableSet(ApiBase base, ApiCommand command) {
            this.base = base;
            this.command = command;
        }

        final ApiBase base;
        final ApiCommand command;
    }

    /**
     * Sent to the page as protocolVersion on every init.
     */
    public static final int CURRENT_PROTOCOL_VERSION = 2;

    /**
     * Null until the first nativeOnReady reply. It is then either the page's id or the native
     * uuid, depending on the interface version.
     */
    private String sessionId;
    private String webViewInstanceId;
    /**
     * Null before init and after destroy; dispatchCommand creates APIs and rejects calls only
     * while it is set.
     */
    private ApiConnector connector;

    private static final String logTag = "Fenmero_" + ApiDispatcher.class.getSimpleName();
}
