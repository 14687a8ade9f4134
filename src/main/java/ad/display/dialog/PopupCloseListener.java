/*
 * Handles the popup's close button by dismissing the dialog first and then reporting CLOSE_AD for
 * the unit stored in AdPopupDialog.pendingAd.
 */
package ad.display.dialog;

import android.content.DialogInterface;

import ad.control.AdEventDispatcher;

class PopupCloseListener implements DialogInterface.OnClickListener {
    final AdPopupDialog fragment;

    PopupCloseListener(final AdPopupDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
        AdEventDispatcher.sendEvent(fragment.getActivity(), AdEventDispatcher.EventType.CLOSE_AD, AdPopupDialog.pendingAd.getAdUnitId());
    }
}
