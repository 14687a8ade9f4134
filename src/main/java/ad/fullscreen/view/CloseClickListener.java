/*
 * Forwards a click on the heads-up close button to its AdView's closeAd.
 */
package ad.fullscreen.view;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final AdView owner;

    CloseClickListener(AdView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.closeAd();
    }
}
