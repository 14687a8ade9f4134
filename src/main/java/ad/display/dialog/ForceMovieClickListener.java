/*
 * Handles a click on the ad in the interstitial dialog. It opens the click URL, reports
 * SUCCESS_CLICK_AD, dismisses the dialog and then reports CLOSE_AD, with both events using
 * InterstitialDialog's static adUnit id and the dialog's activity read after the dismiss.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;
import ads.panel.UrlLauncher;
import app.ad.popup.AdPopupInfo;

class ForceMovieClickListener implements View.OnClickListener {

    // ********** Private Fields ********** //

    final InterstitialDialog host;
    final AdPopupInfo ad;

    // ********** Public Methods ********** //

    ForceMovieClickListener(InterstitialDialog host, AdPopupInfo ad) {
        this.host = host;
        this.ad = ad;
    }

    @Override
    public void onClick(View v) {

        UrlLauncher.open(host.getActivity(), ad.getClickUrl());
        AdEventDispatcher.sendEvent(host.getActivity(), AdEventDispatcher.EventType.SUCCESS_CLICK_AD,
                InterstitialDialog.adUnit.getAdUnitId());
        host.dismiss();
        AdEventDispatcher.sendEvent(host.getActivity(), AdEventDispatcher.EventType.CLOSE_AD,
                InterstitialDialog.adUnit.getAdUnitId());
    }
}
