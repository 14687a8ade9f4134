/*
 * Wraps the Vungle publisher SDK behind static calls driven by MediationManager. init gets the
 * shared VunglePub, starts it with the app id and registers one adapter object for its events.
 * show plays an incentivized ad with a cancel dialog. Playability, start, end and unavailable
 * events go, tagged VUNGLE, to the Listener given to setListener. Before init, isReady is false,
 * and show, resume and pause return without touching the SDK.
 */
package mediation.adapters;

import android.app.Activity;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import ads.util.PolyLogger;
import app.ad.enums.AdNetwork;

public class VungleAdapter implements EventListener {
	private static Activity activity;
	private static VungleAdapter instance;
	private static VunglePub vunglePub;
	private static Listener listener;

	public static void show(Activity activity) {
		VungleAdapter.activity = activity;

		// Before init there is no SDK object, so show returns without telling the listener
		// anything.
		if (vunglePub == null)
			return;

		if (!isReady()) {
			// The network was reported ready but has no ad now: the next one is tried.
			listener.onFailed(AdNetwork.VUNGLE);
			return;
		}

		AdConfig adConfig = new AdConfig();
		// With incentivized play, a viewer who tries to close early gets a dialog with these texts
		// warning that the reward will be lost.
		adConfig.setIncentivized(true);
		adConfig.setIncentivizedCancelDialogTitle("Careful!");
		adConfig.setIncentivizedCancelDialogBodyText("If the video isn't completed you won't get your reward! Are you sure you want to close early?");
		adConfig.setIncentivizedCancelDialogCloseButtonText("Close");
		adConfig.setIncentivizedCancelDialogKeepWatchingButtonText("Keep Watching");

		vunglePub.playAd(adConfig);
		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_vungle_sdk_call_show", "string", activity.getPackageName()));
	}

	public static void init(Activity activity, String appId) {
		VungleAdapter.instance = new VungleAdapter();
		VungleAdapter.activity = activity;

		vunglePub = VunglePub.getInstance();
		vunglePub.init(activity, appId);
		// Set after init on the same VunglePub; a later init installs a new adapter object as the
		// event listener.
		vunglePub.setEventListeners(instance);

		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_vungle_sdk_call_init", "string", activity.getPackageName()));
	}

	public static void setListener(Listener listener) {
		VungleAdapter.listener = listener;
	}

	public static boolean isReady() {
		if (vunglePub == null)
			return false;

		// Playability comes from the SDK at call time, not from the manager's stored state.
		return vunglePub.isAdPlayable();
	}

	/**
	 * Nothing is requested here; only the call is logged, and readiness arrives through
	 * onAdPlayableChanged.
	 */
	public static void load() {
		final int resId = activity.getResources().getIdentifier("mediation_vungle_sdk_call_load", "string", activity.getPackageName());
		PolyLogger.logDebugResource(activity, resId);
	}

	public static void resume(Activity activity) {
		VungleAdapter.activity = activity;

		if (vunglePub == null)
			return;

		vunglePub.onResume();
		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_vungle_sdk_call_on_resume", "string", activity.getPackageName()));
	}

	public static void pause(Activity activity) {
		if (vunglePub == null)
			return;

		vunglePub.onPause();
		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_vungle_sdk_call_on_pause", "string", activity.getPackageName()));
	}


	@Override
	public void onAdPlayableChanged(boolean isAdPlayable) {
		listener.onReadyChanged(AdNetwork.VUNGLE, isAdPlayable);
	}

	@Override
	public void onAdStart() {
		listener.onStarted(AdNetwork.VUNGLE);
	}

	@Override
	public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
		// The click and reward go out before onFinished marks the network not ready and sends
		// CLOSE_AD; a full view with a click gives SUCCESS_CLICK_AD, COMPLETE_PLAY_MOVIE, then
		// CLOSE_AD.
		if (wasCallToActionClicked)
			listener.onClicked(AdNetwork.VUNGLE);
		if (wasSuccessfulView)
			listener.onRewarded(AdNetwork.VUNGLE);
		listener.onFinished(AdNetwork.VUNGLE);
	}

	@Override
	public void onAdUnavailable(String reason) {
		// An ad unavailable at show time counts as a failed show: the manager sends the failure
		// event and asks the host for another network. The reason is ignored.
		listener.onFailed(AdNetwork.VUNGLE);
	}

	public interface Listener extends NetworkListener {
	}

}
