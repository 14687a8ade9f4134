/*
 * Loads an in-feed ad into the web view named by the activity's "infeed_web_view" ID, through
 * WebAdPanel. Unlike the banner controllers, it changes no visibility and sends no message.
 */
package ad.control.view;

import android.app.Activity;

import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.InfeedAdView;
import ads.panel.WebAdPanel;

public class InfeedController extends DelayedMessenger {
    private WebAdPanel webViewLoader = new WebAdPanel();

    public InfeedController(MessageCallback callback) {
        super(callback);
    }

    public void showInfeedAd(InfeedAdView infeedView, AdPopupInfo adPopupInfo) {
        Activity act = infeedView.getActivity();
        int layoutId = act.getResources().getIdentifier("infeed_web_view", "id", act.getPackageName());
        webViewLoader.showInView(infeedView, layoutId, adPopupInfo);
    }
}
