/*
 * Handles the finish dialog's close button: reports a close event for the shared ad unit,
 * dismisses the dialog, then calls the shared callback's onClose when one is set.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;

// ボタンイベントハンドラ
class ForceMovieCloseListener2 implements View.OnClickListener {

	final ForceMovieFinishDialog2 owner;

	ForceMovieCloseListener2(ForceMovieFinishDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		AdEventDispatcher.sendEvent(owner.getActivity(), EventType.CLOSE_AD, ForceMovieFinishDialog2.adUnit.getAdUnitId());

		// ダイアログを閉じる
		owner.dismiss();
		// コールバック通知
		if( ForceMovieFinishDialog2.callback == null )
			return;
		ForceMovieFinishDialog2.callback.onClose();
	}
}
