/*
 * Reacts to gestures on the double-size banner: a single tap opens the offline ad URL through
 * UrlLauncher and returns false, while flings and scrolls do nothing and return true.
 */
package ad.fullscreen.view;

import ad.control.GestureEventListener;
import app.ad.enums.WebResource;
import ads.panel.UrlLauncher;

class OfflineAdCallback implements GestureEventListener.SwipeListener {
    OfflineAdCallback(DoubleSizeBannerFsAd ad) {
        this.owner = ad;
    }

    @Override
    public boolean onSingleTap() {
        UrlLauncher.open(owner.getContext(), WebResource.OFFLINE_AD_URL.toUri());
        return false;
    }

    @Override
    public boolean onFlingDirection(int swipeDirection, float velocity) {
        return true;
    }

    @Override
    public boolean onScrollDirection(int scrollDirection, float scrollRate) {
        return true;
    }

    private final DoubleSizeBannerFsAd owner;
}
