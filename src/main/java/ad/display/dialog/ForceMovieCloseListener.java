/*
 * Close button handler for the interstitial dialog: it dismisses the dialog, then reports CLOSE_AD
 * with InterstitialDialog's static adUnit id.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;

class ForceMovieCloseListener implements View.OnClickListener {

    // ********** Private Fields ********** //

    final InterstitialDialog host;

    // ********** Public Methods ********** //

    ForceMovieCloseListener(InterstitialDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.dismiss();
        AdEventDispatcher.sendEvent(host.getActivity(), AdEventDispatcher.EventType.CLOSE_AD,
                InterstitialDialog.adUnit.getAdUnitId());
    }
}
