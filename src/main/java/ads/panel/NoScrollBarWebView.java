/*
 * WebAdPanel variant that uses the base class's web view lookup, then switches its scroll bars to
 * overlay inside the content and installs no click handling.
 */
package ads.panel;

import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.BaseAdView;

// WebViewのスクロールバーをオーバーレイ表示にするWebAdPanel
public class NoScrollBarWebView extends WebAdPanel {
    @Override
    public WebView findWebView(View parent, int resourceId, AdPopupInfo adPopupInfo) {
        WebView webView = super.findWebView(parent, resourceId, adPopupInfo);

        // スクロールバーをオーバーレイ表示にする
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        return webView;
    }

    /**
     * The empty override means taps on the ad trigger no action from this panel.
     */
    @Override
    protected void setClickListener(WebView webView, BaseAdView baseAdView, Fragment currentFragment, AdPopupInfo adPopupInfo) {
        // クリックリスナーは設定しない
    }
}
