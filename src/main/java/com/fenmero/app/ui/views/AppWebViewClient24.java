/*
 * For API 24, routes request-object navigation through the same handleUri path as the String
 * variant, and leaves interception unchanged by delegating to the parent.
 */
package com.fenmero.app.ui.views;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

@TargetApi(24)
class AppWebViewClient24 extends AppWebViewClient23 {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebViewClient24.class.getSimpleName();

    @Override
    protected WebResourceResponse interceptRequest(AppWebView view, WebResourceRequest request) {
        return super.interceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean result = false;
        if (view instanceof AppWebView) {
            Uri uri = request.getUrl();
            // The request URL goes to handleUri with requiresVisibleToolbar false, and true
            // cancels the WebView's own load.
            if ((uri != null) && handleUri((AppWebView) view, uri)) {
                result = true;
            }
        }
        return result;
    }
}
