/*
 * Wraps the Unity Ads SDK behind static calls driven by MediationManager. init sets the SDK's
 * debug and test modes from AdManager.getEnabled() and starts it with the game id, using one
 * adapter object as its listener. Fetch, show, video and hide events come back on that object and
 * go, tagged UNITY_ADS, to the Listener given to setListener. Readiness is asked of the SDK
 * directly, and show, resume and pause each pass the current activity to the SDK.
 */
package mediation.adapters;

import android.app.Activity;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import ads.ui.AdManager;
import ads.util.PolyLogger;
import app.ad.enums.AdNetwork;

public class UnityAdsAdapter implements IUnityAdsListener {
	private static Activity activity;
	private static UnityAdsAdapter instance;
	private static UnityAdsAdapter.Listener listener;

	public static void show(Activity activity) {
		UnityAdsAdapter.activity = activity;
		if (!isReady()) {
			// The network was reported ready but has no ad now: the next one is tried.
			listener.onFailed(AdNetwork.UNITY_ADS);
			return;
		}
		// The SDK is pointed at the activity passed in before showing, so the ad opens over the
		// current screen.
		UnityAds.changeActivity(activity);
		UnityAds.show();
		PolyLogger.logDebugResource(UnityAdsAdapter.activity, UnityAdsAdapter.activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_show", "string", UnityAdsAdapter.activity.getPackageName()));
	}

	public static void init(Activity activity, String gameId) {
		UnityAdsAdapter.instance = new UnityAdsAdapter();
		UnityAdsAdapter.activity = activity;

		// Debug and test modes both follow the same AdManager flag, so turning it on also puts the
		// SDK in test mode.
		UnityAds.setDebugMode(AdManager.getEnabled());
		UnityAds.setTestMode(AdManager.getEnabled());
		UnityAds.init(activity, gameId, instance);
		PolyLogger.logDebugResource(UnityAdsAdapter.activity, UnityAdsAdapter.activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_init", "string", UnityAdsAdapter.activity.getPackageName()));
	}

	public static void setListener(Listener listener) {
		UnityAdsAdapter.listener = listener;
	}

	public static boolean isReady() {
		// Asks the SDK at call time rather than relying on the manager's stored state.
		return UnityAds.canShow();
	}

	/**
	 * No fetch is started here; only the call is logged, and readiness arrives through
	 * onFetchCompleted or onFetchFailed.
	 */
	public static void load() {
		final int resId = activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_load", "string", activity.getPackageName());
		PolyLogger.logDebugResource(activity, resId);
	}

	public static void resume(Activity activity) {
		UnityAdsAdapter.activity = activity;
		UnityAds.changeActivity(activity);
		PolyLogger.logDebugResource(UnityAdsAdapter.activity, UnityAdsAdapter.activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_on_resume", "string", UnityAdsAdapter.activity.getPackageName()));
	}

	/**
	 * Pause also passes the activity to the SDK, as resume does; the SDK gets no separate pause
	 * call.
	 */
	public static void pause(Activity activity) {
		UnityAdsAdapter.activity = activity;
		UnityAds.changeActivity(activity);
		PolyLogger.logDebugResource(UnityAdsAdapter.activity, UnityAdsAdapter.activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_on_pause", "string", UnityAdsAdapter.activity.getPackageName()));
	}


	@Override
	public void onFetchCompleted() {
		listener.onReadyChanged(AdNetwork.UNITY_ADS, true);
	}

	@Override
	public void onFetchFailed() {
		listener.onReadyChanged(AdNetwork.UNITY_ADS, false);
	}

	@Override
	public void onShow() {
		listener.onStarted(AdNetwork.UNITY_ADS);
	}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {
		// A skipped video earns nothing, and the reward item key is ignored.
		if (!skipped)
			listener.onRewarded(AdNetwork.UNITY_ADS);
	}

	@Override
	public void onHide() {
		// Hiding ends the show whether or not the video completed, and the manager then marks
		// Unity Ads not ready.
		listener.onFinished(AdNetwork.UNITY_ADS);
	}

	public interface Listener extends NetworkListener {
	}

}
