/*
 * Adds the request-object callbacks from API 21. Resource requests pass through interceptRequest
 * to the same file check as the String path. Load errors are ignored and client certificate
 * requests are cancelled.
 */
package com.fenmero.app.ui.views;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

@TargetApi(21)
class AppWebViewClient21 extends AppWebViewClient19 {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebViewClient21.class.getSimpleName();

    /**
     * Overridable step between shouldInterceptRequest and interceptFileRequest, which
     * AppWebViewClient24 overrides.
     */
    protected WebResourceResponse interceptRequest(AppWebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return interceptFileRequest(view, uri);
    }


    @Deprecated
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // Every client certificate request is cancelled, so no certificate is ever supplied.
        request.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse result = null;
        if (view instanceof AppWebView) {
            result = interceptRequest((AppWebView) view, request);
        }
        return result;
    }
}
