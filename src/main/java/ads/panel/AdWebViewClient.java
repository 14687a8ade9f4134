/*
 * Reports the outcome of loading an ad page to its panel: a main-frame load error marks the load
 * failed and calls onShowFailed, and onPageFinished calls onShowSuccess only if no such error was
 * seen.
 */
package ads.panel;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ad.fullscreen.view.BaseAdView;
import app.ad.popup.AdPopupInfo;

/**
 * The purpose of this class is to differentiate successful and failure ad loading */

/*package*/ class AdWebViewClient extends WebViewClient {
    final WebAdPanel panel;
    final BaseAdView adView;
    final AdPopupInfo adData;
    /**
     * Set once a main-frame error arrives and never cleared, so a later page-finished callback
     * cannot report success.
     */
    private boolean loadFailed;

    AdWebViewClient(WebAdPanel panel, BaseAdView adView, AdPopupInfo adData) {
        this.panel = panel;
        this.adView = adView;
        this.adData = adData;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (loadFailed) {
            return;
        }
        panel.onShowSuccess(view, adView, adData);
    }

    @Override
    public void onReceivedError(WebView view,
                                WebResourceRequest request,
                                WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors for sub-resources such as images or scripts are ignored, so one broken asset does
        // not fail the whole ad.
        if (!request.isForMainFrame()) {
            return;
        }
        loadFailed = true;
        panel.onShowFailed(view, adView);
    }
}
