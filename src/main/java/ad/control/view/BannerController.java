/*
 * Switches a banner ad layout between its web view and its no-ad image, resolving all view IDs by
 * name in the activity's package. showAd shows the web view, loads the ad into it through
 * WebAdPanel, and then sends message 2 with the banner at zero delay to the callback given to the
 * constructor. showNoAd shows the image and logs the no-ad view.
 */
package ad.control.view;

import android.app.Activity;
import android.view.View;

import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.BannerFsAd;
import ads.panel.WebAdPanel;
import ads.util.PolyLogger;

public class BannerController extends DelayedMessenger {
    private WebAdPanel webViewLoader = new WebAdPanel();

    public BannerController(MessageCallback callback) {
        super(callback);
    }

    // When the result of ad request is "noAd", enabling the No Ad Image.
    // When the result of ad request is "OK", enabling the WebView.
    public void showNoAd(BannerFsAd bannerFsAd) {
        applyBannerVisibility(bannerFsAd, true);
    }

    public void showAd(BannerFsAd bannerFsAd, AdPopupInfo adPopupInfo) {
        applyBannerVisibility(bannerFsAd, false);

        Activity act = bannerFsAd.getActivity();
        int layoutId = act.getResources().getIdentifier("banner_web_view", "id", act.getPackageName());

        webViewLoader.showInView(bannerFsAd, layoutId, adPopupInfo);

        sendMessage(2, bannerFsAd);
    }

    /**
     * A null banner returns before any lookup or change.
     */
    private void applyBannerVisibility(BannerFsAd bannerFsAd, boolean isNoAd) {
        if (bannerFsAd == null) return;

        Activity act = bannerFsAd.getActivity();

        int bannerWebViewLayoutId = act.getResources().getIdentifier("banner_web_view", "id", act.getPackageName());
        int bannerImageViewId = act.getResources().getIdentifier("banner_image_view", "id", act.getPackageName());
        int bannerContainerId = act.getResources().getIdentifier("banner_container", "id", act.getPackageName());
        // The web view and the image view always take opposite states, and the container is made
        // visible in both cases.
        bannerFsAd.getFsAdViewLayout().findViewById(bannerWebViewLayoutId).setVisibility(isNoAd ? View.GONE : View.VISIBLE);
        bannerFsAd.getFsAdViewLayout().findViewById(bannerImageViewId).setVisibility(isNoAd ? View.VISIBLE : View.GONE);
        bannerFsAd.getFsAdViewLayout().findViewById(bannerContainerId).setVisibility(View.VISIBLE);

        // Only the no-ad path logs.
        if (!isNoAd) {
            return;
        }

        PolyLogger.logInfoResource(act, act.getResources().getIdentifier("create_no_ad_view", "string", act.getPackageName()));
    }
}
