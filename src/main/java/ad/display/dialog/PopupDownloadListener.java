/*
 * Handles the popup's download button by opening the ad's click URL, reporting SUCCESS_CLICK_AD,
 * dismissing the dialog and then reporting CLOSE_AD. Each click therefore yields a click event
 * followed by a close event, both tagged with the unit in AdPopupDialog.pendingAd.
 */
package ad.display.dialog;

import android.content.DialogInterface;

import ad.control.AdEventDispatcher;
import ads.panel.UrlLauncher;

class PopupDownloadListener implements DialogInterface.OnClickListener {

    final AdPopupDialog fragment;
    final String adUrl;

    PopupDownloadListener(final AdPopupDialog fragment, final String adUrl) {
        this.fragment = fragment;
        this.adUrl = adUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UrlLauncher.open(fragment.getActivity(), adUrl);

        AdEventDispatcher.sendEvent(fragment.getActivity(), AdEventDispatcher.EventType.SUCCESS_CLICK_AD, AdPopupDialog.pendingAd.getAdUnitId());

        fragment.dismiss();

        AdEventDispatcher.sendEvent(fragment.getActivity(), AdEventDispatcher.EventType.CLOSE_AD, AdPopupDialog.pendingAd.getAdUnitId());
    }
}
