/*
 * Routes ad events to the host's listeners, with one listener slot for each event group: init, ad
 * request, display, click and movie. setAdType must first record a unit's ad type, and setListener
 * fills the slots and ties each listener to the ad unit IDs it wants. sendEvent drops an event
 * unless the unit has a type and the group's slot holds a listener whose ID list names the unit.
 * It then calls that listener and logs a string resource looked up by name in the calling app's
 * package. All state is static, so every caller shares one set of listeners and types.
 */
package ad.control;

import android.content.Context;

import ads.ui.AdDisplayListener;
import ads.ui.AdEventListener;
import ads.ui.AdFullListener;
import ads.ui.AdLifecycleListener;
import ads.ui.AdManager;
import ads.ui.AdPauseListener;
import ads.ui.AdStateListener;
import ads.util.PolyLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdEventDispatcher {
    /**
     * Events are grouped by the tens of their codes: 0s init, 10s ad request, 30s display, 40s
     * click and 50s movie. sendEvent and isEventAllowed both pick a group's listener by this same
     * split.
     */
    public enum EventType {
        SUCCESS_INIT_REQUEST(0), FAILURE_INIT_REQUEST(1),
        FAILURE_SEND_AD_REQUEST(10), SUCCESS_RESPONSE_AD_REQUEST(11),
        FAILURE_RESPONSE_AD_REQUEST(12), RECEIVE_NO_ADS(13),
        SUCCESS_SHOW_AD(30), FAILURE_SHOW_AD(31), SKIP_SHOW_AD(32), CLOSE_AD(33), NOT_USE_OVERLAY(34),
        SUCCESS_CLICK_AD(40), FAILURE_CLICK_AD(41),
        READY_PLAY_MOVIE(50), FAILURE_PREPARE_MOVIE(51), COMPLETE_PLAY_MOVIE(52), EXPANDED_ADVIEW(53);

        EventType(int i) {
            code = i;
        }
        private int code;
    };

    /**
     * Each slot holds the latest listener set for its group, or null before any is set. One
     * listener object can fill several slots when it implements several listener types.
     */
    private static AdDisplayListener adRequestController;
    private static AdFullListener showController;
    private static AdStateListener clickController;
    private static AdPauseListener initController;
    private static AdLifecycleListener movieController;

    // Relations between "listener" and "Ad Unit ID".
    private static Map<AdEventListener, List<String>> adIdsByUnit = new HashMap<>();
    /**
     * Maps each unit ID to the ad type that setAdType gave it, and a later call for the same ID
     * overwrites it. sendEvent passes this type to the listeners and ignores any unit missing from
     * this map.
     */
    private static Map<String, AdManager.AdType> adInfoById = new HashMap<>();

    /** Known once AdManager registers the ad unit. */
    public static void setAdType(String adUnitId, AdManager.AdType adType) {
        adInfoById.put(adUnitId, adType);
    }

    /**
     * The host's listener receives the events of the ad units, in the event groups of the listener
     * types that it implements; it takes the place of the group's previous listener.
     */
    public static void setListener(AdEventListener listener, String... adUnitIds) {
        // The instanceof checks are independent, so one call with a listener that implements both
        // AdDisplayListener and AdFullListener fills both the request slot and the display slot.
        if (listener instanceof AdPauseListener) initController = (AdPauseListener) listener;
        if (listener instanceof AdDisplayListener) adRequestController = (AdDisplayListener) listener;
        if (listener instanceof AdFullListener) showController = (AdFullListener) listener;
        if (listener instanceof AdStateListener) clickController = (AdStateListener) listener;
        if (listener instanceof AdLifecycleListener) movieController = (AdLifecycleListener) listener;
        // A new list of the IDs replaces any earlier list for this listener, so calling again with
        // the same listener replaces its units rather than adding to them. Passing no IDs stores
        // an empty list, and isEventAllowed treats that as matching no unit.
        adIdsByUnit.put(listener, new ArrayList<>(Arrays.asList(adUnitIds)));
        // Drops listeners that no longer fill any slot. Example: A implements AdDisplayListener
        // and AdFullListener and is set with "u1", then B implements only AdFullListener and is
        // set with "u2". B takes the display slot, while A keeps the request slot and stays in the
        // map. A request event for "u1" still reaches A, but SUCCESS_SHOW_AD for "u1" is dropped
        // because B's list holds only "u2".
        adIdsByUnit.keySet().removeIf(key -> key != initController && key != adRequestController
                && key != showController && key != clickController && key != movieController);
    }

    public static void sendEvent(Context context, EventType type, String adUnitId) {
        AdManager.AdType adType = adInfoById.get(adUnitId);
        // A unit that was never passed to setAdType gets no callback and no log.
        if (adType == null) return;
        // This check must run before the switch. It returns false when the group's slot is null,
        // which keeps the calls below from reaching a null listener.
        if (!isEventAllowed(type, adUnitId)) return;

        // Each case calls the listener first and logs after. Init, request, display and click
        // failures log as errors, while RECEIVE_NO_ADS and FAILURE_PREPARE_MOVIE log as info.
        switch (type) {
            case SUCCESS_INIT_REQUEST:
                initController.onSuccessInitRequest(adUnitId, adType);
                // getIdentifier resolves the string by name at run time in the calling app's
                // package, so these resource names must exist in that app.
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("success_init_request", "string", context.getPackageName()));
                break;
            case FAILURE_INIT_REQUEST:
                initController.onFailureInitRequest(adUnitId, adType);
                PolyLogger.logErrorResource(context, context.getResources().getIdentifier("failure_init_request", "string", context.getPackageName()));
                break;
            case FAILURE_SEND_AD_REQUEST:
                adRequestController.onFailureSendAdRequest(adUnitId, adType);
                PolyLogger.logErrorResource(context, context.getResources().getIdentifier("failure_send_ad_request", "string", context.getPackageName()));
                break;
            case SUCCESS_RESPONSE_AD_REQUEST:
                adRequestController.onSuccessResponseAdRequest(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("success_response_ad_request", "string", context.getPackageName()));
                break;
            case FAILURE_RESPONSE_AD_REQUEST:
                adRequestController.onFailureResponseAdRequest(adUnitId, adType);
                PolyLogger.logErrorResource(context, context.getResources().getIdentifier("failure_response_ad_request", "string", context.getPackageName()));
                break;
            case RECEIVE_NO_ADS:
                adRequestController.onReceiveNoAds(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("receive_no_ads", "string", context.getPackageName()));
                break;
            case SUCCESS_SHOW_AD:
                showController.onSuccessShowAd(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("success_show_ad", "string", context.getPackageName()));
                break;
            case FAILURE_SHOW_AD:
                showController.onFailureShowAd(adUnitId, adType);
                PolyLogger.logErrorResource(context, context.getResources().getIdentifier("failure_show_ad", "string", context.getPackageName()));
                break;
            case SKIP_SHOW_AD:
                showController.onSkipShowAd(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("skip_show_ad", "string", context.getPackageName()));
                break;
            case CLOSE_AD:
                showController.onCloseAd(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("close_ad", "string", context.getPackageName()));
                break;
            case NOT_USE_OVERLAY:
                showController.onNotUseOverlay(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("failure_use_overlay", "string", context.getPackageName()));
                break;
            case SUCCESS_CLICK_AD:
                clickController.onSuccessClickAd(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("success_click_ad", "string", context.getPackageName()));
                break;
            case FAILURE_CLICK_AD:
                clickController.onFailureClickAd(adUnitId, adType);
                PolyLogger.logErrorResource(context, context.getResources().getIdentifier("failure_click_ad", "string", context.getPackageName()));
                break;
            case READY_PLAY_MOVIE:
                movieController.onReadyPlayMovie(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("ready_play_movie", "string", context.getPackageName()));
                break;
            case FAILURE_PREPARE_MOVIE:
                movieController.onFailurePrepareMovie(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("failure_prepare_play_movie", "string", context.getPackageName()));
                break;
            case COMPLETE_PLAY_MOVIE:
                movieController.onCompletePlayMovie(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("complete_play_movie", "string", context.getPackageName()));
                break;
            case EXPANDED_ADVIEW:
                movieController.onExpandedAdView(adUnitId, adType);
                PolyLogger.logInfoResource(context, context.getResources().getIdentifier("expanded_adview", "string", context.getPackageName()));
                break;
        }
    }

    /**
     * Returns true only when three things hold: the event's group slot holds a listener, that
     * listener has an entry in adIdsByUnit, and its list contains adUnitId. A type outside the
     * cases leaves the listener null and gives false.
     */
    private static boolean isEventAllowed(EventType type, String adUnitId) {
        AdEventListener listener = null;

        switch (type) {
            case SUCCESS_INIT_REQUEST:
            case FAILURE_INIT_REQUEST:
                listener = (AdEventListener) initController;
                break;

            case FAILURE_SEND_AD_REQUEST:
            case SUCCESS_RESPONSE_AD_REQUEST:
            case FAILURE_RESPONSE_AD_REQUEST:
            case RECEIVE_NO_ADS:
                listener = (AdEventListener) adRequestController;
                break;

            case SUCCESS_SHOW_AD:
            case FAILURE_SHOW_AD:
            case SKIP_SHOW_AD:
            case CLOSE_AD:
            case NOT_USE_OVERLAY:
                listener = (AdEventListener) showController;
                break;

            case SUCCESS_CLICK_AD:
            case FAILURE_CLICK_AD:
                listener = (AdEventListener) clickController;
                break;

            case READY_PLAY_MOVIE:
            case FAILURE_PREPARE_MOVIE:
            case COMPLETE_PLAY_MOVIE:
            case EXPANDED_ADVIEW:
                listener = (AdEventListener) movieController;
                break;
        }

        if (listener == null) {
            return false;
        }

        if (!adIdsByUnit.containsKey(listener)) {
            return false;
        }

        List<String> idList = adIdsByUnit.get(listener);
        if (idList == null || idList.size() < 1) {
            return false;
        }

        // The match uses String equals, so the ID must be identical, case included.
        if (idList.contains(adUnitId)) {
            return true;
        } else {
            return false;
        }
    }
}
