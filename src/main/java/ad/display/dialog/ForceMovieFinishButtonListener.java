/*
 * Footer button handler on the movie-finish screen. It dismisses the dialog first, then opens the
 * ad's click URL and reports SUCCESS_CLICK_AD with the static host's unit id. Last, it calls the
 * shared static Callback's onClose when one is set.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;
import ads.panel.UrlLauncher;
import app.ad.popup.AdPopupInfo;

class ForceMovieFinishButtonListener implements View.OnClickListener {

    // ********** Private Fields ********** //

    final ForceMovieFinishDialog dialog;
    final AdPopupInfo ad;

    // ********** Public Methods ********** //

    ForceMovieFinishButtonListener(ForceMovieFinishDialog dialog, AdPopupInfo ad) {
        this.dialog = dialog;
        this.ad = ad;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        UrlLauncher.open(dialog.getActivity(), ad.getClickUrl());
        AdEventDispatcher.sendEvent(dialog.getActivity(), AdEventDispatcher.EventType.SUCCESS_CLICK_AD,
                ForceMovieFinishDialog.host.getAdUnitId());
        if (ForceMovieFinishDialog.listener == null) return;
        ForceMovieFinishDialog.listener.onClose();
    }
}
