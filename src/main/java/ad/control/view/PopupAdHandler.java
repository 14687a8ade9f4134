/*
 * Shows a popup ad dialog for an ad unit once the skip and interval rules kept by ShowRecordHelper
 * allow it, then records the show time, reports success and requests an impression. At most one
 * dialog, found by the tag "popup_fragment" in the activity's fragment manager, is added at a
 * time.
 */
package ad.control.view;

import android.app.FragmentManager;
import android.content.Context;

import ad.control.AdEventDispatcher;
import ad.control.AdRequestHelper;
import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.display.dialog.AdPopupDialog;
import app.frequency.ShowRecordHelper;
import ad.fullscreen.view.PopupAdView;
import ads.util.PolyLogger;

/**
 * このクラスの責務はポップアップの表示及びハンドリングです。<BR>
 * 表示前に実行されるスキップ条件の判定はこのクラスに記述しています。<BR>
 *
 */
public class PopupAdHandler extends DelayedMessenger {

    public PopupAdHandler(MessageCallback callback) {
        super(callback);
    }

	/** ポップアップ広告表示スキップ条件の判定 */
	private boolean canShow(Context context, String adUnitId) {
		// Each call made before the skip limit is reached counts one more skip and refuses. After
		// the limit, showing depends only on whether the interval since the last recorded show has
		// passed.
		if (!ShowRecordHelper.isSkipLimitReached(context, adUnitId)) {
			ShowRecordHelper.incrementPerformSkipCount(context, adUnitId);
			return false;
		}
		return ShowRecordHelper.isIntervalElapsed(context, adUnitId);
	}

	public void showPopup(PopupAdView popupView, String adUnitId, AdPopupInfo item) {

		Context context = popupView.getContext();
		if (!canShow(context, adUnitId)) {
			// スキップしたことを示すログを送信
			AdEventDispatcher.sendEvent(context, AdEventDispatcher.EventType.SKIP_SHOW_AD, adUnitId);
			return;
		}

		FragmentManager fragmentManager = popupView.getActivity().getFragmentManager();
		AdPopupDialog dialog = (AdPopupDialog) fragmentManager.findFragmentByTag("popup_fragment");
		// An existing dialog ends the call quietly, with no event and no new show time.
		if (dialog != null) {
			return;
		}

		dialog = AdPopupDialog.newInstance(popupView, item);

		// ポップアップ広告を表示
        try {
            fragmentManager.beginTransaction().add(dialog, "popup_fragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PolyLogger.logError(popupView.getContext(), e.getMessage());
            // 広告の表示に失敗しました。
            AdEventDispatcher.sendEvent(popupView.getContext(), AdEventDispatcher.EventType.FAILURE_SHOW_AD, adUnitId);
            return;
        }


		// The show time is recorded only after the add succeeds, so a skipped or failed attempt
		// does not restart the interval.
		ShowRecordHelper.recordShowTime(context, adUnitId);
		// ポップアップ広告の表示成功ログを送信
		AdEventDispatcher.sendEvent(context, AdEventDispatcher.EventType.SUCCESS_SHOW_AD, adUnitId);
		
		AdRequestHelper.requestImpression(context, adUnitId, item);
	}

}
