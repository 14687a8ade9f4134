/*
 * Wraps AppLovin's incentivized interstitial behind static calls driven by MediationManager. init
 * starts the SDK and creates the interstitial. load preloads an ad, and show displays it with one
 * adapter object taking the display, playback and click events. Load results and show events are
 * forwarded, tagged APP_LOVIN, to the Listener given to setListener. Before init, isReady is
 * false, so show reports a failure and load does nothing.
 */
package mediation.adapters;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import ads.util.PolyLogger;
import app.ad.enums.AdNetwork;

public class AppLovinAdapter implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener {
	private static Activity activity;
	private static Listener listener;
	private static AppLovinAdapter instance;
	private static AppLovinIncentivizedInterstitial interstitial;

	public static void show(Activity activity) {
		AppLovinAdapter.activity = activity;
		if (!isReady()) {
			// The network was reported ready but has no ad now: the next one is tried.
			listener.onFailed(AdNetwork.APP_LOVIN);
			return;
		}

		if (interstitial == null)
			return;

		// The instance from init is passed for each listener here, so display, playback, click and
		// hide events all reach the manager's listener.
		interstitial.show(activity, null, instance, instance, instance);
		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_show", "string", activity.getPackageName()));
	}

	public static void init(Activity activity, String bundleId) {
		AppLovinAdapter.instance = new AppLovinAdapter();
		AppLovinAdapter.activity = activity;

		// The SDK is fetched with the given id and user settings read from the activity, and
		// initializeSdk is called before the interstitial is created from the same object.
		final AppLovinSdk sdk = AppLovinSdk.getInstance(bundleId, AppLovinSdkUtils.retrieveUserSettings(activity), activity);
		sdk.initializeSdk();

		// Each init replaces the interstitial, so an ad preloaded on an earlier one is no longer
		// reachable from show.
		interstitial = AppLovinIncentivizedInterstitial.create(sdk);
		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_init", "string", activity.getPackageName()));
	}


	public static void setListener(Listener listener) {
		AppLovinAdapter.listener = listener;
	}

	public static boolean isReady() {
		if (interstitial == null)
			return false;

		// Readiness comes from the interstitial itself, not from the manager's readyMap, so show
		// catches an ad lost since the last callback.
		return interstitial.isAdReadyToDisplay();
	}

	public static void load() {
		if (interstitial == null)
			return;

		// The instance is the load listener: adReceived reports ready and failedToReceiveAd
		// reports not ready.
		interstitial.preload(instance);

		final int resId = activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_load", "string", activity.getPackageName());
		PolyLogger.logDebugResource(activity, resId);
	}

	public static void resume(Activity activity) {
		AppLovinAdapter.activity = activity;
		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_on_resume", "string", activity.getPackageName()));
	}

	/**
	 * AppLovin gets no pause call; only the call is logged, through the activity passed in.
	 */
	public static void pause(Activity activity) {
		PolyLogger.logDebugResource(activity, activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_on_pause", "string", activity.getPackageName()));
	}

	@Override
	public void adReceived(AppLovinAd ad) {
		listener.onReadyChanged(AdNetwork.APP_LOVIN, true);
	}

	@Override
	public void failedToReceiveAd(int errorCode) {
		// The error code is dropped; any load failure only marks the network not ready.
		listener.onReadyChanged(AdNetwork.APP_LOVIN, false);
	}

	@Override
	public void adDisplayed(AppLovinAd ad) {
		listener.onStarted(AdNetwork.APP_LOVIN);
	}

	@Override
	public void adClicked(AppLovinAd ad) {
		listener.onClicked(AdNetwork.APP_LOVIN);
	}

	@Override
	public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
		// percentViewed is ignored: only a fully watched video is rewarded, and a partial view
		// earns nothing.
		if (fullyWatched)
			listener.onRewarded(AdNetwork.APP_LOVIN);
	}

	@Override
	public void adHidden(AppLovinAd ad) {
		// Hiding ends the show whether or not the video was watched, and the manager then marks
		// AppLovin not ready until a new ad is received.
		listener.onFinished(AdNetwork.APP_LOVIN);
	}

	public interface Listener extends NetworkListener {
	}

}
