/*
 * Shows a web ad in one half of a two-piece layout. On a successful load it makes the web view
 * visible and updates the info icon in the left or right piece container chosen by the constructor
 * flag. It then reports a successful show and requests an impression.
 */
package ads.panel;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import ad.fullscreen.view.BaseAdView;
import ad.control.AdEventDispatcher;
import ad.control.AdRequestHelper;
import app.ad.popup.AdPopupInfo;

public class TwinPanelAdPanel extends WebAdPanel {

    boolean left = false;

    public TwinPanelAdPanel(boolean isLeft) {
        left = isLeft;
    }

    @Override
    protected void onShowSuccess(WebView webView, BaseAdView adView, AdPopupInfo adData) {
        if (webView == null) {
            return;
        }

        webView.setVisibility(View.VISIBLE);

        Context context = webView.getContext();

        int leftInfoIcon = context.getResources().
                getIdentifier("twin_panel_left_piece_container", "id", context.getPackageName());
        int rightInfoIcon = context.getResources().
                getIdentifier("twin_panel_right_piece_container", "id", context.getPackageName());
        // Both ids are looked up by name, but only the one for this panel's side is used; a
        // missing resource yields 0.
        int info = (left) ? leftInfoIcon : rightInfoIcon;
        View infoContainer = adView.getFsAdViewLayout().findViewById(info);
        InfoIconHelper.updateInfoIcon(infoContainer, adData);
        AdEventDispatcher.sendEvent(context,
                AdEventDispatcher.EventType.SUCCESS_SHOW_AD, adView.getAdUnitId());
        AdRequestHelper.requestImpression(adView.getContext(), adView.getAdUnitId(), adData);
    }
}
