/*
 * Handles the finish dialog's repeat button: dismisses the dialog, then calls the shared
 * callback's onRepeat when one is set, sending no ad event.
 */
package ad.display.dialog;

import android.view.View;

// ボタンイベントハンドラ
class ForceMovieRepeatListener implements View.OnClickListener {

	final ForceMovieFinishDialog2 owner;

	ForceMovieRepeatListener(ForceMovieFinishDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// ダイアログを閉じる
		owner.dismiss();
		// コールバック通知
		if( ForceMovieFinishDialog2.callback == null )
			return;
		ForceMovieFinishDialog2.callback.onRepeat();
	}
}
