/*
 * Sends replies and events from native APIs back to the page for one web session. Each method
 * packs its values, with the connector's sessionId, into a map and calls a named JS function on
 * the web view. resolve and reject answer a transaction through nativeResolve and nativeReject.
 * callback, callNative and fireEvent deliver named callbacks to an instance through
 * nativeCallback.
 */
package com.fenmero.app.api.core;

import android.webkit.ValueCallback;

import com.fenmero.app.ui.views.AppWebView;

import java.util.HashMap;
import java.util.Map;

class ApiConnector {
    ApiConnector(AppWebView webView, String sessionId, String instanceId) {
        this.webView = webView;
        this.sessionId = sessionId;
        this.instanceId = instanceId;
    }

    AppWebView getWebView() {
        return webView;
    }

    void callJs(ValueCallback<String> handler, String methodName, Object... params) {
        webView.callJsFunction(handler, methodName, params);
    }

    void reject(String transactionId) {
        reject(transactionId, null);
    }

    /**
     * An ApiError is sent in its toMap form; any other value, including null, goes to JS as it is.
     */
    void reject(String transactionId, Object error) {
        Map<String, Object> args = new HashMap<>();
        args.put("sessionId", sessionId);
        args.put("transactionId", transactionId);
        if (error instanceof ApiError) {
            args.put("error", ((ApiError) error).toMap());
        } else {
            args.put("error", error);
        }
        // The empty handler discards whatever the JS function returns.
        callJs(
                (ValueCallback<String>)(String response) -> {},
                "nativeReject",
                args
        );
    }

    void callback(String instanceId, String callbackName, Object value) {
        callNative(instanceId, callbackName, value, null);
    }

    /**
     * handler is optional. With null, the JS return value is dropped; otherwise the handler
     * receives the raw string that callJsFunction hands back.
     */
    void callNative(String instanceId, String callbackName, Object value, ValueCallback<String> handler) {
        Map<String, Object> args = new HashMap<>();
        args.put("sessionId", this.sessionId);
        args.put("instanceId", instanceId);
        args.put("callbackName", callbackName);
        args.put("args", value);
        callJs(
                (ValueCallback<String>)(String response) -> {
                    if(handler != null) {
                        handler.onReceiveValue(response);
                    }
                },
                "nativeCallback",
                args
        );
    }

    void resolve(String transactionId) {
        resolve(transactionId, null);
    }

    void resolve(String transactionId, Object data) {
        Map<String, Object> args = new HashMap<>();
        args.put("sessionId", sessionId);
        args.put("transactionId", transactionId);
        args.put("result", data);
        callJs(
                (ValueCallback<String>)(String response) -> {},
                "nativeResolve",
                args
        );
    }

    /**
     * Always targets the connector's own instanceId, the web view instance id given at init, and
     * does nothing when that id is null. For example, fireEvent("onWebViewClosed", null) becomes a
     * nativeCallback with callbackName "onWebViewClosed" and args null.
     */
    void fireEvent(String eventName, Object arg) {
        if (instanceId == null) {
            return;
        }

        callback(instanceId, eventName, arg);
    }

    private final AppWebView webView;
    private final String sessionId;
    private final String instanceId;

    private static final String logTag = "Fenmero_" + ApiConnector.class.getSimpleName();
}
