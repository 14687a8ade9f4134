/*
 * Connects a WebView's load events to an FSJavaScriptMovieView. It sets the view's urlCheckEnabled
 * flag after a page finishes, reports main-frame load errors as onNoInventory, and passes URLs to
 * the view's checkCallbackUrl.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ad.enums.AdNetwork;

/**
 * ムービー用のWebViewクライアント
 */
class MovieWebViewClient extends WebViewClient {

    // ムービービュー
    final FSJavaScriptMovieView movieView;

    // コンストラクタ
    MovieWebViewClient(FSJavaScriptMovieView webView) {
        super();
        movieView = webView;
    }

    // ページが開始された
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    // ページロード完了
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The flag is set after every finished page, not only the first one.
        movieView.urlCheckEnabled = true;
    }

    // ページロードエラー
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Only main page load errors are reported.
        if (!request.isForMainFrame()) {
            return;
        }

        if (movieView.listener == null) {
            return;
        }
        movieView.listener.onNoInventory();
    }

    // リソース上のロード
    @Override
    public void onLoadResource(WebView view, String url) {
        // Resource URLs are checked only when the mediation type is APP_VADOR, and the result of
        // the check is ignored here.
        if (movieView.mediationType == AdNetwork.APP_VADOR) {
            movieView.checkCallbackUrl(url);
        }
    }

    // リダイレクトされた
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true result stops the WebView from loading the URL itself; false lets the load go
        // ahead.
        return movieView.checkCallbackUrl(url);
    }
}
