/*
 * Exposes the app's web view navigation and the process-wide CookieManager to page script under
 * registered method names. The navigation handlers fetch the current AppWebView, return false when
 * there is none, and otherwise post the action to the view and reply at once, so the reply comes
 * before the navigation runs. The cookie handlers act on the shared CookieManager rather than a
 * particular view, and report bad input through notifyWeb or sendEvent.
 */
package com.fenmero.app.api.webview;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.ui.views.AppWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div class="fenmero-api">
 * fenmero.webview API.<br>
 */
public class WebView extends ApiBase {

    private static final String webViewTag = "Fenmero_" + WebView.class.getSimpleName();

    /**
     * @param context the context
     */
    public WebView(Context context) {
        super(context);

        registerMethod("goBack",   (callbackId, args) -> goBack(callbackId, args));
        registerMethod("goForward",(callbackId, args) -> goForward(callbackId, args));
        registerMethod("reload",   (callbackId, args) -> reload(callbackId, args));
        registerMethod("loadUrl",  (callbackId, args) -> loadUrl(callbackId, args));

        //cookie
        registerMethod("getCookie", (callbackId, args) -> getCookie(callbackId, args));
        registerMethod("setCookie", (callbackId, args) -> setCookie(callbackId, args));
        // The script name removeAllCookie is bound to the removeAllCookies handler.
        registerMethod("removeAllCookie", (callbackId, args) -> removeAllCookies(callbackId, args));
    }

    /**
     * Turns the cookie header for a url into a JSON object; for example "a=1; b=x=y" becomes
     * {"a":"1","b":"x=y"}, because the name stops at the first '=' and the value takes the rest.
     */
    private boolean getCookie(String callbackId, JSONObject options) {
        String url = options.optString("url", "");
        if (url.isEmpty()) {
            notifyWeb(callbackId);
            return true;
        }
        JSONObject cookies = new JSONObject();
        // CookieManager returns null when the url has no cookies, which falls through to notifyWeb
        // below.
        String rawCookies = CookieManager.getInstance().getCookie(url);
        if (rawCookies != null) {
            for (String nameValue : rawCookies.split(";\\s*")) {
                Matcher matchResult = Pattern.compile("([^=]*)=(.*)").matcher(nameValue);
                // A piece with no '=' does not match and is dropped; for a repeated name, the
                // later put overwrites the earlier one.
                if (matchResult.find()) {
                    String name = matchResult.groupCount() > 0 ? matchResult.group(1) : null;
                    String value = matchResult.groupCount() > 1 ? matchResult.group(2) : null;
                    try {
                        // A name that JSONObject rejects is skipped rather than failing the whole
                        // call.
                        cookies.put(name, value);
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
            // The result is sent as a serialized JSON string.
            sendEventWithResult(callbackId, cookies.toString());
            return true;
        }
        notifyWeb(callbackId);
        return true;
    }

    private boolean goBack(String callbackId, JSONObject options) {
        AppWebView webView = getWebView();
        if (webView == null) {
            return false;
        }
        // post runs goBack later on the view's thread, so the reply is sent before the navigation
        // happens.
        webView.post(webView::goBack);
        reply(callbackId);
        return true;
    }

    private boolean goForward(String callbackId, JSONObject options) {
        AppWebView webView = getWebView();
        if (webView == null) {
            return false;
        }
        webView.post(webView::goForward);
        reply(callbackId);
        return true;
    }

    private boolean loadUrl(String callbackId, JSONObject options) {
        AppWebView webView = getWebView();
        if (webView == null) {
            return false;
        }
        // A missing url yields null and is reported through notifyWeb.
        final String url = options.optString("url", null);
        if (url == null) {
            notifyWeb(callbackId);
            return true;
        }
        JSONObject headers = options.optJSONObject("headers");
        // Final so the posted lambda can capture it; null means the page loads without extra
        // headers.
        final Map<String, String> headerMap;

        if (headers != null) {
            headerMap = new HashMap<>();
            final Iterator<String> iterator = headers.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                // optString turns non-string header values into their string form.
                final String value = headers.optString(key);
                if (value != null) {
                    headerMap.put(key, value);
                }
            }
        } else {
            headerMap = null;
        }
        webView.post(() -> {
            if (headerMap != null) {
                webView.loadUrl(url, headerMap);
            } else {
                webView.loadUrl(url);
            }
        });
        reply(callbackId);
        return true;
    }

    private boolean reload(String callbackId, JSONObject options) {
        AppWebView webView = getWebView();
        if (webView == null) {
            return false;
        }
        webView.post(webView::reload);
        reply(callbackId);
        return true;
    }

    /**
     * Removes all cookies.
     */
    private boolean removeAllCookies(String callbackId, JSONObject options) {
        // Lollipop and later use the asynchronous call with no completion callback; older releases
        // use the older synchronous method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
        reply(callbackId);
        return true;
    }

    /**
     * Sets the given cookie for the given url.
     */

    private boolean setCookie(String callbackId, JSONObject options) {
        // getString throws when either key is missing, so a missing url or cookie is answered with
        // "Illegal Arguments".
        final String url, cookie;
        try {
            url = options.getString("url");
            cookie = options.getString("cookie");
        } catch (Exception e) {
            sendEvent(callbackId, "Illegal Arguments");
            return true;
        }
        CookieManager.getInstance().setCookie(url, cookie);
        // flush writes the cookie store to persistent storage, so the new cookie is kept beyond
        // the process.
        CookieManager.getInstance().flush();
        reply(callbackId);
        return true;
    }

    @Override
    protected void onAttachWebView(AppWebView view) {
        // Emits the "onWebViewClosed" event each time a web view is attached.
        emit("onWebViewClosed");
    }
}
