/*
 * Repeat button handler on the movie-finish screen: it dismisses the dialog, then calls the shared
 * static Callback's onRepeat when one is set, without sending any event.
 */
package ad.display.dialog;

import android.view.View;

class ForceMovieFinishRepeatListener implements View.OnClickListener {

    // ********** Private Fields ********** //

    final ForceMovieFinishDialog dialog;

    // ********** Public Methods ********** //

    ForceMovieFinishRepeatListener(ForceMovieFinishDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (ForceMovieFinishDialog.listener == null) return;
        ForceMovieFinishDialog.listener.onRepeat();
    }
}
