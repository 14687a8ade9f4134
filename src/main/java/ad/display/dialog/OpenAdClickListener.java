/*
 * Handles the two-button popup's ad button: opens the ad's click URL in the owner's activity,
 * reports a successful click for TwoButtonDialog's static ad unit, then calls the owner's close,
 * which may also dismiss a parent interstitial.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;
import app.ad.popup.AdPopupInfo;
import ads.panel.UrlLauncher;

// クリックイベントリスナ
class OpenAdClickListener implements View.OnClickListener {

	final TwoButtonDialog owner;
	final AdPopupInfo ad;

	OpenAdClickListener(TwoButtonDialog owner, AdPopupInfo ad) {
		this.owner = owner;
		this.ad = ad;
	}

	@Override
	public void onClick(View v) {
		// URL を開く
		UrlLauncher.open(owner.getActivity(), ad.getClickUrl());

		// クリックされた旨を通知する
		AdEventDispatcher.sendEvent(owner.getActivity(), EventType.SUCCESS_CLICK_AD, TwoButtonDialog.adUnit.getAdUnitId());

		// ダイアログを閉じる
		owner.close();
	}
}
