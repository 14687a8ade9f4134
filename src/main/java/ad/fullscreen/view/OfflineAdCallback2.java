/*
 * A swipe listener for a RectangleBannerView. A single tap opens the offline ad URL through
 * UrlLauncher and returns false. Scroll and fling events do nothing and return true.
 */
package ad.fullscreen.view;

import ad.control.GestureEventListener;
import app.ad.enums.WebResource;
import ads.panel.UrlLauncher;

class OfflineAdCallback2 implements GestureEventListener.SwipeListener {
    final RectangleBannerView owner;

    OfflineAdCallback2(RectangleBannerView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onScrollDirection(int i, float v) {
        return true;
    }

    @Override
    public boolean onSingleTap() {
        UrlLauncher.open(owner.getContext(), WebResource.OFFLINE_AD_URL.toUri());
        return false;
    }

    @Override
    public boolean onFlingDirection(int i, float v) {
        return true;
    }
}
