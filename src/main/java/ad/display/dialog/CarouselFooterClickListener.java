/*
 * Opens the ad's click URL from a carousel page's footer button, then reports SUCCESS_CLICK_AD
 * using the unit id of CarouselFragment's static host, the one set by the latest newInstance call.
 */
package ad.display.dialog;

import android.view.View;

import ad.control.AdEventDispatcher;
import ads.panel.UrlLauncher;
import app.ad.popup.AdPopupInfo;

class CarouselFooterClickListener implements View.OnClickListener {

    // ********** Private Fields ********** //

    final CarouselFragment carousel;
    final AdPopupInfo ad;

    // ********** Public Methods ********** //

    CarouselFooterClickListener(CarouselFragment carousel, AdPopupInfo ad) {
        this.carousel = carousel;
        this.ad = ad;
    }

    @Override
    public void onClick(View v) {
        UrlLauncher.open(carousel.getActivity(), ad.getClickUrl());
        AdEventDispatcher.sendEvent(carousel.getActivity(), AdEventDispatcher.EventType.SUCCESS_CLICK_AD, CarouselFragment.host.getAdUnitId());
    }
}
