/*
 * Shows one side of a two-panel ad inside a TwinPanelAdView, either as a web ad or as a no-ad
 * image. setPanelVisibility picks the left or right views by resource name and toggles the web and
 * image views against each other. show then renders the ad into that side's web view through
 * TwinPanelAdPanel and posts message 902 carrying the side index.
 */
package ad.control.view;

import android.app.Activity;
import android.view.View;

import ad.control.DelayedMessenger;
import ad.fullscreen.view.TwinPanelAdView;
import ads.panel.TwinPanelAdPanel;
import ads.util.PolyLogger;
import app.ad.popup.AdPopupInfo;

public class TwinPanelAd extends DelayedMessenger {

    // ********** Private Methods ********** //

    private void setPanelVisibility(TwinPanelAdView fragment, boolean isNoAd, boolean isLeft) {
        if (fragment == null) {
            return;
        }

        Activity activity = fragment.getActivity();

        int webLeftResId = activity.getResources().getIdentifier("twin_panel_left_piece_web_view", "id", activity.getPackageName());
        int webRightResId = activity.getResources().getIdentifier("twin_panel_right_piece_web_view", "id", activity.getPackageName());
        int imageLeftResId = activity.getResources().getIdentifier("twin_panel_left_piece_image_view", "id", activity.getPackageName());
        int imageRightResId = activity.getResources().getIdentifier("twin_panel_right_piece_image_view", "id", activity.getPackageName());
        int containerLeftResId = activity.getResources().getIdentifier("twin_panel_left_piece_container", "id", activity.getPackageName());
        int containerRightResId = activity.getResources().getIdentifier("twin_panel_right_piece_container", "id", activity.getPackageName());

        // Views are searched inside the fragment's ad layout, not the whole activity.
        View webViewLayout = fragment.getFsAdViewLayout().findViewById(isLeft ? webLeftResId : webRightResId);
        webViewLayout.setVisibility(isNoAd ? View.GONE : View.VISIBLE);

        View imageView = fragment.getFsAdViewLayout().findViewById(isLeft ? imageLeftResId : imageRightResId);
        imageView.setVisibility(isNoAd ? View.VISIBLE : View.GONE);

        View webContainer = fragment.getFsAdViewLayout().findViewById(isLeft ? containerLeftResId : containerRightResId);
        // The container is made visible on either path, so that side shows even when there is no
        // ad.
        webContainer.setVisibility(View.VISIBLE);

        // The debug resource is logged only on the no-ad path.
        if (!isNoAd) return;

        int textId = activity.getResources().getIdentifier("create_no_ad_view", "string", activity.getPackageName());
        PolyLogger.logDebugResource(activity, textId);
    }

    // ********** Public Methods ********** //

    public TwinPanelAd(MessageCallback callback) {
        super(callback);
    }

    public void show(TwinPanelAdView fragment, AdPopupInfo adInfo, boolean isLeft) {

        // The web view has to be visible before the panel renders into it.
        setPanelVisibility(fragment, false, isLeft);

        Activity activity = fragment.getActivity();
        int webLeftResId = activity.getResources().getIdentifier("twin_panel_left_piece_web_view", "id", activity.getPackageName());
        int webRightResId = activity.getResources().getIdentifier("twin_panel_right_piece_web_view", "id", activity.getPackageName());

        TwinPanelAdPanel panel = new TwinPanelAdPanel(isLeft);
        panel.showInView(fragment, isLeft ? webLeftResId : webRightResId, adInfo);

        // The last argument is 0 for the left side and 1 for the right.
        sendMessage(902, fragment, isLeft ? 0 : 1);
    }

    public void showNoAdPanel(TwinPanelAdView fragment, boolean isLeft) {
        setPanelVisibility(fragment, true, isLeft);
    }
}
