/*
 * Switches a double-size banner layout between its web view and its no-ad image, resolving the
 * double-size view IDs by name in the activity's package. showAd makes the web view visible, loads
 * the ad into it through WebAdPanel, and then sends message 1002 with the ad at zero delay to the
 * callback given to the constructor. showNoAd makes the image visible and logs that the no-ad view
 * was created.
 */
package ad.control.view;

import android.app.Activity;
import android.view.View;

import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.DoubleSizeBannerFsAd;
import ads.panel.WebAdPanel;
import ads.util.PolyLogger;

public class DoubleBannerController extends DelayedMessenger {
    private WebAdPanel webViewLoader = new WebAdPanel();

    public DoubleBannerController(MessageCallback callback) {
        super(callback);
    }

    // When the result of ad request is "noAd", enabling the No Ad Image.
    // When the result of ad request is "OK", enabling the WebView.
    public void showNoAd(DoubleSizeBannerFsAd doubleSizeFsAd) {
        applyDoubleBannerVisibility(doubleSizeFsAd, true);
    }

    public void showAd(DoubleSizeBannerFsAd doubleSizeFsAd, AdPopupInfo adPopupInfo) {
        applyDoubleBannerVisibility(doubleSizeFsAd, false);

        Activity act = doubleSizeFsAd.getActivity();
        int layoutId = act.getResources().getIdentifier("double_size_banner_web_view", "id", act.getPackageName());

        webViewLoader.showInView(doubleSizeFsAd, layoutId, adPopupInfo);

        sendMessage(1002, doubleSizeFsAd);
    }

    private void applyDoubleBannerVisibility(DoubleSizeBannerFsAd doubleSizeFsAd, boolean isNoAd) {
        // A null ad returns before any lookup or visibility change.
        if (doubleSizeFsAd == null) return;

        Activity act = doubleSizeFsAd.getActivity();

        int doubleSizeBannerWebViewLayoutId = act.getResources().getIdentifier("double_size_banner_web_view", "id", act.getPackageName());
        int doubleSizeBannerImageViewId = act.getResources().getIdentifier("double_size_banner_image_view", "id", act.getPackageName());
        int doubleSizeBannerContainerId = act.getResources().getIdentifier("double_size_banner_container", "id", act.getPackageName());
        // The web view and the image view always take opposite states, and the container becomes
        // visible either way, so one of the two is always on screen.
        doubleSizeFsAd.getFsAdViewLayout().findViewById(doubleSizeBannerWebViewLayoutId).setVisibility(isNoAd ? View.GONE : View.VISIBLE);
        doubleSizeFsAd.getFsAdViewLayout().findViewById(doubleSizeBannerImageViewId).setVisibility(isNoAd ? View.VISIBLE : View.GONE);
        doubleSizeFsAd.getFsAdViewLayout().findViewById(doubleSizeBannerContainerId).setVisibility(View.VISIBLE);

        // Only the no-ad path writes a log entry.
        if (!isNoAd) {
            return;
        }

        PolyLogger.logInfoResource(act, act.getResources().getIdentifier("create_no_ad_view", "string", act.getPackageName()));
    }
}
