/*
 * WebAdPanel for the screen shown after a forced video end. It chooses the setup by the web view's
 * resource id: the banner is scaled to the screen and loads the impression URL, and the icon is
 * scaled from a fixed dimension and loads the icon URL. Any other id falls back to the base
 * class's loadData. Touches on its web views are consumed, so clicks do nothing.
 */
package ads.panel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.BaseAdView;

// 強制動画終了画面のバナーとアイコンを表示するWebAdPanel
public class MovieFinishWebView extends WebAdPanel {
    /**
     * Used for display metrics and for looking up resources by name.
     */
    private Activity activity;

    public MovieFinishWebView(Activity activity) {
        this.activity = activity;
    }

    // WebViewの表示倍率を取得する
    private int getScalePercent() {
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = manager.getDefaultDisplay().getRotation();
        // Rotations 0 and 180 take the display width, and rotations 90 and 270 take the height.
        boolean isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);

        float needScalePercent = isPortrait ? point.x : point.y;
        float portraitWebViewWidthPx = 640;
        float multiplication = 100;

        // Example: a 1080 px width gives 1080 / 640 × 100 = 168.75, which rounds to a 169% initial
        // scale.
        return Math.round(needScalePercent / portraitWebViewWidthPx * multiplication);
    }

    // アイコンのWebViewの表示倍率を取得する
    private int getIconScalePercent() {
        int iconImageSizeId = activity.getResources().getIdentifier("force_movie_finish_icon_size", "dimen", activity.getPackageName());
        float fixedImageSize = activity.getResources().getDimension(iconImageSizeId);
        float multiplication = 100;
        float bugScaleWebViewWidthPx = 116;

        // Example: a 58 px dimension gives 58 / 116 × 100 = 50. The result is truncated by the
        // cast, not rounded as in getScalePercent.
        return (int) (fixedImageSize / bugScaleWebViewWidthPx * multiplication);
    }

    private WebView setupBannerWebView(WebView webView, AdPopupInfo adPopupInfo) {
        if (webView == null) {
            return null;
        }

        webView.setInitialScale(getScalePercent());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Without ad info, the scale and scroll bar style are still applied but no page is loaded.
        if (adPopupInfo == null) {
            return webView;
        }

        webView.loadUrl(UrlCompat.toCompatibleUrl(adPopupInfo.getImpressionUrl()));

        return webView;
    }

    private WebView setupIconWebView(WebView webView, AdPopupInfo adPopupInfo) {
        if (webView == null) {
            return null;
        }

        webView.setInitialScale(getIconScalePercent());

        if (adPopupInfo == null) {
            return webView;
        }

        webView.loadUrl(UrlCompat.toCompatibleUrl(adPopupInfo.getIconUrl()));

        return webView;
    }

    @Override
    public WebView findWebView(View parent, int resourceId, AdPopupInfo adPopupInfo) {
        if (parent == null) {
            return null;
        }

        WebView webView = (WebView) parent.findViewById(resourceId);

        if (webView == null) {
            return null;
        }

        // Without ad info, the view is returned without configureWebView or any load.
        if (adPopupInfo == null) {
            return webView;
        }

        configureWebView(webView);

        // リソースIDに応じてバナー用・アイコン用にセットアップし、それ以外はベースクラスで読み込む
        int bannerResourceId = activity.getResources().getIdentifier("force_movie_finish_banner", "id", activity.getPackageName());
        int iconResourceId = activity.getResources().getIdentifier("force_movie_finish_icon", "id", activity.getPackageName());

        if (resourceId == bannerResourceId) {
            return setupBannerWebView(webView, adPopupInfo);
        } else if (resourceId == iconResourceId) {
            return setupIconWebView(webView, adPopupInfo);
        } else {
            // configureWebView has already run here, before the base class loads the data.
            return super.loadData(webView, adPopupInfo);
        }
    }

    // タッチを消費してクリックを無効化する
    @Override
    protected void setClickListener(WebView webView, BaseAdView baseAdView, Fragment currentFragment, AdPopupInfo adPopupInfo) {
        // ConsumeTouchListener returns true for every event, so the WebView's own touch handling,
        // including scrolling and link taps, never runs.
        webView.setOnTouchListener(new ConsumeTouchListener(this));
    }

    @Override
    protected void onShowSuccess(WebView webView, BaseAdView baseAdView, AdPopupInfo adPopupInfo) {
        if (webView == null) {
            return;
        }

        // Only visibility is set; unlike InterstitialWebView, no info icon is updated.
        webView.setVisibility(View.VISIBLE);
    }
}
