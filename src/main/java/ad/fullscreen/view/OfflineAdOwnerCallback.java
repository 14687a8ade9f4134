/*
 * Handles gestures on both twin-panel images: a single tap opens the OFFLINE_AD_URL resource
 * through UrlLauncher, while scroll and fling only return true and do nothing else.
 */
package ad.fullscreen.view;

import ad.control.GestureEventListener;
import ads.panel.UrlLauncher;
import app.ad.enums.WebResource;

class OfflineAdOwnerCallback implements GestureEventListener.SwipeListener {

    final TwinPanelAdView owner;

    OfflineAdOwnerCallback(TwinPanelAdView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onSingleTap() {
        UrlLauncher.open(this.owner.getContext(), WebResource.OFFLINE_AD_URL.toUri());

        // The tap reports false even though the link was opened, unlike the scroll and fling
        // callbacks.
        return false;
    }

    @Override
    public boolean onScrollDirection(int condition, float velocity) {
        return true;
    }

    @Override
    public boolean onFlingDirection(int condition, float velocity) {
        return true;
    }
}
