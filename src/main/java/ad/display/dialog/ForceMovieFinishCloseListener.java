/*
 * Close button handler on the movie-finish screen. It reports CLOSE_AD before dismissing, which is
 * the reverse of the footer button's order. It then calls the shared static Callback's onClose
 * when one is set.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;

class ForceMovieFinishCloseListener implements View.OnClickListener {

    // ********** Private Fields ********** //

    final ForceMovieFinishDialog dialog;

    // ********** Public Methods ********** //

    ForceMovieFinishCloseListener(ForceMovieFinishDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AdEventDispatcher.sendEvent(dialog.getActivity(), AdEventDispatcher.EventType.CLOSE_AD,
                ForceMovieFinishDialog.host.getAdUnitId());
        dialog.dismiss();
        if (ForceMovieFinishDialog.listener == null) return;
        ForceMovieFinishDialog.listener.onClose();
    }
}
