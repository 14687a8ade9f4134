/*
 * For API 23, ignores resource load errors, HTTP error responses and page-commit-visible notices
 * by giving them empty bodies.
 */
package com.fenmero.app.ui.views;

import android.annotation.TargetApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

@TargetApi(23)
class AppWebViewClient23 extends AppWebViewClient21 {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebViewClient23.class.getSimpleName();

    /**
     * Errors are dropped without telling the page or the AppWebView.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
    }
}
