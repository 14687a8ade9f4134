/*
 * Coordinates the four ad network adapters and the host's own movie ad for a ForceMovieFsAd host,
 * keeping per-network readiness and configured flags in static maps. initialize copies the
 * settings, stores the host as listener, and for each listed network either marks it ready or sets
 * up its adapter with a fresh MediationManager as callback object. It then tells the host each
 * network's start state. showAd sends a ready network to its adapter, or sends message 600 for the
 * host's movie. The adapters' callbacks update readiness, send ad events through AdEventDispatcher
 * and ask the host for a fallback after a failed show. initialize comes first, since it sets the
 * host, listener and helper that the other calls use.
 */
package mediation.adapters;

import android.app.Activity;

import app.ad.creative.AdSettings;
import ad.control.AdEventDispatcher;
import ad.control.view.MovieController;
import app.ad.enums.AdNetwork;
import ad.fullscreen.view.ForceMovieFsAd;
import ads.panel.MediationSdkChecker;
import ads.util.PolyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediationManager implements AdColonyAdapter.Listener , AppLovinAdapter.Listener, UnityAdsAdapter.Listener, VungleAdapter.Listener {
	/**
	 * Last known readiness per network: initialize sets false for each listed network, and
	 * callbacks update it afterward; a missing key counts as not ready.
	 */
	private static Map<AdNetwork, Boolean> readyMap = new HashMap<AdNetwork, Boolean>();
	/**
	 * Holds false for each listed network and, for POLYMORPHICADS, whether the host has a movie
	 * fragment; hasOtherReady only considers networks with a key here.
	 */
	private static Map<AdNetwork, Boolean> configuredMap = new HashMap<AdNetwork, Boolean>();
	/**
	 * A copy of the settings last passed to initialize; the caller's list itself is not kept.
	 */
	private static List<AdSettings> items = new ArrayList<AdSettings>();
	private static MediationListener listener;
	private static ForceMovieFsAd host;
	private static MovieController helper;
	/**
	 * While true, initialize does not tell the host each network's start state; it is cleared when
	 * initialize ends.
	 */
	private static boolean preparing;

	/**
	 * Passes the resume to each adapter whose SDK is present in the app, with the host's current
	 * activity; before initialize there is no host and nothing happens.
	 */
	public static void resumeAdapters() {
		if (host == null)
			return;

		final Activity activity = host.getActivity();
		if (MediationSdkChecker.isAdColonyAvailable(activity))
			AdColonyAdapter.resume(activity);
		if (MediationSdkChecker.isAppLovinAvailable(activity))
			AppLovinAdapter.resume(activity);
		if (MediationSdkChecker.isUnityAdsAvailable(activity))
			UnityAdsAdapter.resume(activity);
		if (MediationSdkChecker.isVungleAvailable(activity))
			VungleAdapter.resume(activity);
	}

	public static void showAd(AdNetwork adNetwork) {
		if (adNetwork == null)
			return;

		// A network that initialize never met, or that is marked not ready, is handed back to the
		// host through onAdRequested instead of being shown.
		if (!readyMap.containsKey(adNetwork) || !readyMap.get(adNetwork)) {
			listener.onAdRequested(adNetwork);
			return;
		}

		final Activity activity = host.getActivity();
		if (activity == null)
			return;

		// Each adapter checks its SDK again in show and calls onFailed if the ad is gone, so a
		// true readyMap entry does not guarantee a show.
		switch (adNetwork) {
			case AD_COLONY:
				AdColonyAdapter.show(activity);
				break;
			case APP_LOVIN:
				AppLovinAdapter.show(activity);
				break;
			case UNITY_ADS:
				UnityAdsAdapter.show(activity);
				break;
			case VUNGLE:
				VungleAdapter.show(activity);
				break;
			case POLYMORPHICADS:
				// Message 600 makes the host show its own movie screen.
				helper.sendMessage(600, host);
				break;
		}
	}

	public static void initialize(ForceMovieFsAd host, List<AdSettings> items) {
		// For a null host or a null or empty list nothing changes; the earlier settings, host and
		// listener stay.
		if (host == null || items == null || items.size() < 1)
			return;

		final Activity activity = host.getActivity();

		// A new MovieController for each initialize; release cancels only the latest one.
		MediationManager.helper = new MovieController(host);

		MediationManager.items.clear();
		MediationManager.items.addAll(items);
		MediationManager.host = host;
		// The host is also the MediationListener that receives the ready, failed and requested
		// notices.
		listener = host;

		// POLYMORPHICADS is always marked ready
		readyMap.put(AdNetwork.POLYMORPHICADS, true);
		// For POLYMORPHICADS, configured follows whether the host has a movie fragment at this
		// moment.
		configuredMap.put(AdNetwork.POLYMORPHICADS, host.hasMovieFragment());

		for (AdSettings item : items) {
			final AdNetwork adNetwork = item.getType();
			// Each listed network starts not ready and not configured, even if an earlier
			// initialize marked it ready; the switch below may set it ready again.
			readyMap.put(adNetwork, false);
			configuredMap.put(adNetwork, false);
			final Activity hostActivity = MediationManager.host.getActivity();
			switch (adNetwork) {
				case AD_COLONY:
					// A network whose SDK is missing from the app keeps false in both maps, and
					// the host gets onAdFailed for it below.
					if (!MediationSdkChecker.isAdColonyAvailable(hostActivity))
						break;
					// An SDK that already has an ad is only marked ready; otherwise the adapter
					// gets a fresh listener and is set up with the item's placement id as app id
					// and its label as zone.
					if (AdColonyAdapter.isReady()) {
						readyMap.put(adNetwork, true);
						PolyLogger.logDebugResource(hostActivity, hostActivity.getResources().getIdentifier("mediation_ad_colony_sdk_prepared", "string", hostActivity.getPackageName()));
					} else {
						AdColonyAdapter.setListener(newInstance());
						AdColonyAdapter.init(activity, item.getPlacementId(), item.getLabel());
						AdColonyAdapter.load();
					}
					break;
				case UNITY_ADS:
					if (!MediationSdkChecker.isUnityAdsAvailable(hostActivity))
						break;
					if (UnityAdsAdapter.isReady()) {
						readyMap.put(adNetwork, true);
						PolyLogger.logDebugResource(hostActivity, hostActivity.getResources().getIdentifier("mediation_unity_ads_sdk_prepared", "string", hostActivity.getPackageName()));
					} else {
						UnityAdsAdapter.setListener(newInstance());
						UnityAdsAdapter.init(activity, item.getPlacementId());
						UnityAdsAdapter.load();
					}
					break;
				case APP_LOVIN:
					if (!MediationSdkChecker.isAppLovinAvailable(hostActivity))
						break;

					// For AppLovin the item's auto-close flag must be set, or an error is logged
					// and the network stays not ready.
					if (!item.isAutoClose()) {
						PolyLogger.logErrorResource(hostActivity, hostActivity.getResources().getIdentifier("mediation_mis_match_bundle_id_on_app_lovin", "string", hostActivity.getPackageName()));
						break;
					}

					if (AppLovinAdapter.isReady()) {
						readyMap.put(adNetwork, true);
						PolyLogger.logDebugResource(hostActivity, hostActivity.getResources().getIdentifier("mediation_app_lovin_sdk_prepared", "string", hostActivity.getPackageName()));
					} else {
						AppLovinAdapter.setListener(newInstance());
						AppLovinAdapter.init(activity, item.getPlacementId());
						AppLovinAdapter.load();
					}
					break;
				case VUNGLE:
					if (!MediationSdkChecker.isVungleAvailable(hostActivity))
						break;
					// Vungle is set up again with no readiness check first, so it starts not ready
					// and waits for onAdPlayableChanged.
					VungleAdapter.setListener(newInstance());
					VungleAdapter.init(activity, item.getPlacementId());
					VungleAdapter.load();
					break;
			}
			// When not preparing, the host gets each network's start state in list order: for
			// items AD_COLONY with an ad already loaded and then VUNGLE, it gets
			// onAdReady(AD_COLONY) and then onAdFailed(VUNGLE).
			if (preparing)
				continue;

			if (!readyMap.containsKey(adNetwork))
				continue;

			if (listener != null) {
				if (readyMap.get(adNetwork))
					listener.onAdReady(adNetwork);
				else
					listener.onAdFailed(adNetwork);
			}
		}
		preparing = false;
	}

	public static void pauseAdapters() {
		if (host == null)
			return;

		final Activity activity = host.getActivity();
		if (MediationSdkChecker.isAdColonyAvailable(activity))
			AdColonyAdapter.pause(activity);
		if (MediationSdkChecker.isAppLovinAvailable(activity))
			AppLovinAdapter.pause(activity);
		if (MediationSdkChecker.isUnityAdsAvailable(activity))
			UnityAdsAdapter.pause(activity);
		if (MediationSdkChecker.isVungleAvailable(activity))
			VungleAdapter.pause(activity);
	}

	public static boolean canShow(AdNetwork adNetwork) {
		if (adNetwork == null)
			return false;

		// True when this network is ready, or when any other network with a configured entry is
		// ready, so the host can still show something as a fallback; both checks log each network
		// they find not ready.
		if (isReady(adNetwork)) {
			return true;
		}
		if (hasOtherReady(adNetwork)) {
			return true;
		}

		return false;
	}

	public static void release() {
		if (helper == null)
			return;

		helper.cancel();
	}

	public static boolean isConfigured(AdNetwork adNetwork) {
		if (adNetwork == null)
			return false;

		// POLYMORPHICADS is answered live from the host; every other network reads the flag stored
		// by initialize, and a network with no entry is false.
		if (adNetwork == AdNetwork.POLYMORPHICADS)
			return host.hasMovieFragment();

		if (!configuredMap.containsKey(adNetwork))
			return false;

		return configuredMap.get(adNetwork);
	}

	/**
	 * Each adapter gets its own listener object, which holds no state of its own: its network's
	 * callbacks update the static state and go on to the host and the host app's events.
	 */
	private static MediationManager newInstance() {
		return new MediationManager();
	}

	public static boolean isReady(AdNetwork adNetwork) {
		if (adNetwork == null)
			return false;

		// For POLYMORPHICADS readiness means the host's movie has loaded, not the map entry
		// initialize set to true; other networks read readyMap and log an error when marked not
		// ready.
		if (adNetwork == AdNetwork.POLYMORPHICADS)
			return host.isMovieLoaded();

		if (!readyMap.containsKey(adNetwork))
			return false;

		final boolean result = readyMap.get(adNetwork);
		if (!result)
			PolyLogger.logError(host.getActivity(), "mediation " + adNetwork.getName() + " is not ready.");
		return result;
	}

	private static boolean hasOtherReady(AdNetwork adNetwork) {
		if (adNetwork == null)
			return false;

		// Walks the networks in HashMap order, which is not fixed, and returns at the first ready
		// one, so only the networks checked before it are logged as not ready.
		for (AdNetwork v : readyMap.keySet()) {
			if (v == adNetwork)
				continue;

			if (!configuredMap.containsKey(v))
				continue;

			boolean result;
			if (v == AdNetwork.POLYMORPHICADS) {
				result = host.isMovieLoaded();
			} else {
				result = readyMap.get(v);
			}

			if (result) {
				return true;
			} else {
				PolyLogger.logError(host.getActivity(), "mediation " + v.getName() + " is not ready.");
			}
		}
		return false;
	}

	/**
	 * A change that the network reports after initialize: the host hears of a network that gets
	 * its ad, or loses the one it had.
	 */
	@Override
	public void onReadyChanged(AdNetwork adNetwork, boolean ready) {
		// Repeats are dropped: a report equal to the stored value sends nothing, while a first
		// report for a network with no entry compares unequal to null and is passed on.
		if (Boolean.valueOf(ready).equals(readyMap.get(adNetwork)))
			return;

		readyMap.put(adNetwork, ready);
		if (ready)
			listener.onAdReady(adNetwork);
		else
			listener.onAdFailed(adNetwork);
	}

	@Override
	public void onStarted(AdNetwork adNetwork) {
		sendEvent(AdEventDispatcher.EventType.SUCCESS_SHOW_AD);
	}

	@Override
	public void onClicked(AdNetwork adNetwork) {
		sendEvent(AdEventDispatcher.EventType.SUCCESS_CLICK_AD);
	}

	@Override
	public void onRewarded(AdNetwork adNetwork) {
		sendEvent(AdEventDispatcher.EventType.COMPLETE_PLAY_MOVIE);
	}

	/**
	 * The shown ad is used up.
	 */
	@Override
	public void onFinished(AdNetwork adNetwork) {
		// Set before CLOSE_AD is sent, so anything that checks readiness in response sees the
		// network as not ready until it reports a new ad.
		readyMap.put(adNetwork, false);
		sendEvent(AdEventDispatcher.EventType.CLOSE_AD);
	}

	/**
	 * The network could not show its ad: the host moves on to the next network, as for a network
	 * that is not ready.
	 */
	@Override
	public void onFailed(AdNetwork adNetwork) {
		readyMap.put(adNetwork, false);
		sendEvent(AdEventDispatcher.EventType.FAILURE_SHOW_AD);
		// The failure event goes out before the host is asked for a fallback.
		listener.onAdRequested(adNetwork);
	}

	private static void sendEvent(AdEventDispatcher.EventType type) {
		// Each event carries the host's activity and ad unit id, so these callbacks depend on
		// initialize having set the host.
		AdEventDispatcher.sendEvent(host.getActivity(), type, host.getAdUnitId());
	}

	////////////////////////////////
	// Listener Definition.
	////////////////////////////////
	public interface MediationListener {

		/**
		 * Sent when the requested network cannot show now, from showAd or after a failed show.
		 */
		void onAdRequested(AdNetwork adNetwork);

		/**
		 * Sent for a network that initialize found ready, or that later reports an ad.
		 */
		void onAdReady(AdNetwork adNetwork);

		/**
		 * Sent for a network that initialize left not ready, or that later loses its ad.
		 */
		void onAdFailed(AdNetwork adNetwork);

	}

}
