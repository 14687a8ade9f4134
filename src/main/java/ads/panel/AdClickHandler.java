/*
 * Turns gestures on an ad web view into ad clicks: a single tap sends a failed-click event when
 * the ad data or its click URL is missing, then passes the tap to the panel's onClick with the ad
 * view, fragment and data captured at construction.
 */
package ads.panel;

import android.app.Fragment;
import android.text.TextUtils;

import ad.control.AdEventDispatcher;
import ad.control.GestureEventListener;
import ad.fullscreen.view.BaseAdView;
import app.ad.popup.AdPopupInfo;

/*package*/ class AdClickHandler implements GestureEventListener.SwipeListener {
    final WebAdPanel panel;
    final AdPopupInfo adData;
    final BaseAdView adView;
    final Fragment fragment;
    AdClickHandler(WebAdPanel panel, AdPopupInfo adData,
                   BaseAdView adView, Fragment fragment) {
        this.panel = panel;
        this.adData = adData;
        this.adView = adView;
        this.fragment = fragment;
    }

    @Override
    public boolean onSingleTap() {
        // The failure event is sent in addition to the forwarding below, not instead of it, and
        // the tap handler then returns false.
        if (adData == null || TextUtils.isEmpty(adData.getClickUrl())) {
            AdEventDispatcher.sendEvent(adView.getContext(),
                    AdEventDispatcher.EventType.FAILURE_CLICK_AD, adView.getAdUnitId());
        }
        panel.onClick(adView, fragment, adData);
        return false;
    }

    @Override
    public boolean onScrollDirection(int scrollDirection, float velocity) {
        // Scrolls and flings report true without calling into the panel.
        return true;
    }

    @Override
    public boolean onFlingDirection(int flingDirection, float velocity) {
        return true;
    }
}
