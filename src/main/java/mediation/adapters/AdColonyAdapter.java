/*
 * Wraps the AdColony SDK behind static calls that MediationManager drives. init configures the SDK
 * for one zone and registers one adapter object for availability and reward events. isReady asks
 * the SDK for that zone's status, and show plays a rewarded ad with confirmation and result
 * dialogs. SDK callbacks arrive on that object and are passed on, tagged AD_COLONY, to the
 * Listener given to setListener. The activity, zone, listener and instance are all static, so
 * setListener and init come before show or load, and a later init replaces them.
 */
package mediation.adapters;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import ads.util.PolyLogger;
import ads.util.DeviceInfo;
import app.ad.enums.AdNetwork;

public class AdColonyAdapter implements AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {
	/**
	 * The activity passed in most recently; the log calls look up their string resources through
	 * it.
	 */
	private static Activity activity;
	private static AdColonyAdapter instance;
	/**
	 * The zone given to init, whose status isReady reads; a static field, so it is null until init
	 * runs.
	 */
	private static String zoneId;
	private static Listener listener;

	public static void show(Activity activity) {
		AdColonyAdapter.activity = activity;
		if (!isReady()) {
			// The network was reported ready but has no ad now: the next one is tried.
			listener.onFailed(AdNetwork.AD_COLONY);
			return;
		}

		// A new ad object is built for each show, and its listener is the instance from init, so
		// start and attempt-finished callbacks reach the same object as availability changes.
		final AdColonyV4VCAd ad = new AdColonyV4VCAd().withConfirmationDialog().withResultsDialog().withListener(instance);
		ad.show();
		// The string resource is found by name at run time; getIdentifier returns 0 when the app
		// defines no string of that name.
		PolyLogger.logDebugResource(AdColonyAdapter.activity, AdColonyAdapter.activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_show", "string", AdColonyAdapter.activity.getPackageName()));
	}

	public static void init(final Activity activity, String appId, String zoneId) {
		AdColonyAdapter.instance = new AdColonyAdapter();
		AdColonyAdapter.activity = activity;
		AdColonyAdapter.zoneId = zoneId;

		// Built from the app's version name, e.g. "version:1.2,store:google" for version name 1.2.
		final String version = String.format("version:%s,store:google", DeviceInfo.getAppVersionName(activity));
		AdColony.configure(activity, version, appId, zoneId);
		// Registered after configure, so the zone's availability changes reach
		// onAdColonyAdAvailabilityChange and rewards reach onAdColonyV4VCReward.
		AdColony.addAdAvailabilityListener(instance);
		AdColony.addV4VCListener(instance);
		PolyLogger.logDebugResource(AdColonyAdapter.activity, AdColonyAdapter.activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_init", "string", AdColonyAdapter.activity.getPackageName()));
	}

	public static void setListener(Listener listener) {
		AdColonyAdapter.listener = listener;
	}

	/**
	 * Ready only when the SDK reports the exact status "active" for the zone; any other status
	 * counts as not ready.
	 */
	public static boolean isReady() {
		final String status = AdColony.statusForZone(zoneId);
		return status.equals("active");
	}

	/**
	 * Nothing is requested here; only the call is logged, and readiness arrives through
	 * onAdColonyAdAvailabilityChange.
	 */
	public static void load() {
		final int resId = activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_load", "string", activity.getPackageName());
		PolyLogger.logDebugResource(activity, resId);
	}

	public static void resume(Activity activity) {
		AdColonyAdapter.activity = activity;
		AdColony.resume(activity);
		PolyLogger.logDebugResource(AdColonyAdapter.activity, AdColonyAdapter.activity.getResources().getIdentifier(
				"mediation_ad_colony_sdk_call_on_resume", "string", AdColonyAdapter.activity.getPackageName()));
	}

	/**
	 * Unlike resume, this does not replace the stored activity; the log resource is looked up
	 * through the stored one.
	 */
	public static void pause(Activity activity) {
		AdColony.pause();
		PolyLogger.logDebugResource(activity, AdColonyAdapter.activity.getResources().getIdentifier(
				"mediation_ad_colony_sdk_call_on_pause", "string", AdColonyAdapter.activity.getPackageName()));
	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
		// The zone argument is ignored, so a change counts for the whole network; MediationManager
		// drops reports that repeat the stored value.
		listener.onReadyChanged(AdNetwork.AD_COLONY, available);
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		listener.onStarted(AdNetwork.AD_COLONY);
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		// Only a successful reward is passed on; a failed one sends nothing.
		if (reward.success())
			listener.onRewarded(AdNetwork.AD_COLONY);
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// An attempt that never reached the screen counts as a failed show, so the manager can
		// move on to another network; an ad that was shown counts as finished.
		if (ad.shown())
			listener.onFinished(AdNetwork.AD_COLONY);
		else
			listener.onFailed(AdNetwork.AD_COLONY);
	}

	/**
	 * Adds nothing to NetworkListener; it gives setListener its own type, which MediationManager
	 * implements.
	 */
	public interface Listener extends NetworkListener {
	}

}
