/*
 * Decides whether an interstitial may appear for a placement and shows it as a fragment tagged
 * "interstitial_fragment" on the controller's activity, reporting SKIP, FAILURE or SUCCESS show
 * events. Frequency state lives in CacheEntryHelper: each refused attempt below the skip limit
 * increments a skip count. Once the limit is reached, the time elapsed since the last recorded
 * show decides. showTwoButtonFragment adds a second dialog as a child of that interstitial
 * fragment, so it does nothing unless the interstitial is already attached.
 */
package ad.control.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import ad.control.AdEventDispatcher;
import ad.control.AdEventDispatcher.EventType;
import ad.control.AdRequestHelper;
import ad.control.DelayedMessenger;
import ad.display.dialog.InterstitialDialog;
import ad.display.dialog.TwoButtonDialog;
import ad.fullscreen.view.AdController;
import app.ad.popup.AdPopupInfo;
import app.frequency.CacheEntryHelper;
import ads.util.PolyLogger;

public class InterstitialShower extends DelayedMessenger {

    public InterstitialShower(MessageCallback callback) {
        super(callback);
    }

    /**
     * Has a side effect: a refusal below the skip limit bumps the skip count, while a check at the
     * limit changes nothing here.
     */
    private boolean isInterstitialAllowed(Context context, String placementId) {
        if (CacheEntryHelper.isSkipLimitReached(context, placementId)) {
            return CacheEntryHelper.isIntervalElapsed(context, placementId);
        }
        CacheEntryHelper.incrementPerformSkipCount(context, placementId);
        return false;
    }

    public void showTwoButtonFragment(AdController controller, AdPopupInfo popupInfo) {
        @SuppressWarnings("deprecation")
        FragmentManager fm = controller.getActivity().getFragmentManager();
        if (fm == null) {
            return;
        }
        // The two-button dialog depends on the interstitial already being attached; without it the
        // call returns with no event.
        Fragment parentFragment = fm.findFragmentByTag("interstitial_fragment");
        if (parentFragment == null) {
            return;
        }
        FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
        TwoButtonDialog fragment = TwoButtonDialog.newInstance(controller, popupInfo);
        try {
            fragmentManager.beginTransaction().add(fragment, "interstitial_two_button_fragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Failures here are reported with the controller's ad unit ID, whereas
            // showInterstitial reports the placement ID.
            PolyLogger.logError(controller.getContext(), e.getMessage());
            String adUnitId = controller.getAdUnitId();
            AdEventDispatcher.sendEvent(controller.getContext(), EventType.FAILURE_SHOW_AD, adUnitId);
        }
    }

    public void showInterstitial(AdController controller, String placementId,
                                 AdPopupInfo popupInfo) {
        Context context = controller.getContext();
        // A refusal is reported as SKIP_SHOW_AD, distinct from a show failure.
        if (!isInterstitialAllowed(context, placementId)) {
            AdEventDispatcher.sendEvent(context, EventType.SKIP_SHOW_AD, placementId);
            return;
        }
        @SuppressWarnings("deprecation")
        FragmentManager fragmentManager = controller.getActivity().getFragmentManager();
        // An interstitial already attached means one is showing, so the method returns silently.
        // The skip count may already have been changed by the check above.
        InterstitialDialog sameTag = (InterstitialDialog) fragmentManager.findFragmentByTag("interstitial_fragment");
        if (sameTag != null) {
            return;
        }

        InterstitialDialog fragment = InterstitialDialog.newInstance(controller, popupInfo);
        try {
            fragmentManager.beginTransaction().add(fragment, "interstitial_fragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PolyLogger.logError(context, e.getMessage());
            AdEventDispatcher.sendEvent(context, EventType.FAILURE_SHOW_AD, placementId);
            return;
        }
        // The show time is recorded only after the commit succeeds, so a failed commit does not
        // reset the interval used by isInterstitialAllowed.
        CacheEntryHelper.recordShowTime(context, placementId);
        AdEventDispatcher.sendEvent(context, EventType.SUCCESS_SHOW_AD, placementId);
        AdRequestHelper.requestImpression(context, placementId, popupInfo);
    }

}
