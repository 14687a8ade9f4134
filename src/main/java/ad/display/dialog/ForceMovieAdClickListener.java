/*
 * Turns a click on the finish dialog's ad button into four steps: dismissing the dialog, opening
 * the ad's click URL, reporting a click for the shared ad unit, and notifying the callback.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;
import app.ad.popup.AdPopupInfo;
import ads.panel.UrlLauncher;

// ボタンイベントハンドラ
class ForceMovieAdClickListener implements View.OnClickListener {

	final ForceMovieFinishDialog2 owner;
	final AdPopupInfo ad;

	ForceMovieAdClickListener(ForceMovieFinishDialog2 owner, AdPopupInfo ad) {
		this.owner = owner;
		this.ad = ad;
	}

	@Override
	public void onClick(View v) {
		// ダイアログを閉じる
		owner.dismiss();

		// URL を開く
		UrlLauncher.open(owner.getActivity(), ad.getClickUrl());

		// クリックされた旨を通知する
		AdEventDispatcher.sendEvent(owner.getActivity(), AdEventDispatcher.EventType.SUCCESS_CLICK_AD, ForceMovieFinishDialog2.adUnit.getAdUnitId());

		// コールバック通知
		if( ForceMovieFinishDialog2.callback == null )
			return;
		// An ad click reaches the callback as onClose, the same notice the close button gives.
		ForceMovieFinishDialog2.callback.onClose();
	}
}
