/*
 * Fills a carousel ad layout in two steps. It first sets the header from the results, then builds
 * a fresh pager over the same results and places it in the carousel layout with an adapter bound
 * to the ad.
 */
package ad.control.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ad.view.CarouselPagerAdapter;
import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.fullscreen.view.CarouselFsAd;
import jp.co.cydalor.polymorphicads.view.common.CarouselViewPager;

import java.util.List;

public class CarouselController extends DelayedMessenger {
    public CarouselController(MessageCallback callback) {
        super(callback);
    }

    public void showCarousel(CarouselFsAd carouselFsAd, List<AdPopupInfo> apiResults, boolean isShowAd) {
        applyCarouselHeader(carouselFsAd, apiResults, isShowAd);

        Context context = carouselFsAd.getContext();
        int blockId = context.getResources().getIdentifier("carousel_layout", "id", context.getPackageName());

        CarouselViewPager pager = new CarouselViewPager(context, apiResults);
        RelativeLayout carouselLayout = (RelativeLayout)carouselFsAd.getFsAdViewLayout().findViewById(blockId);
        // Index 1 is where the pager goes, so any view left there by an earlier call is removed
        // first. Repeated calls therefore replace the pager instead of stacking them.
        if (carouselLayout.getChildAt(1) != null) {
            carouselLayout.removeViewAt(1);
        }
        // The cast requires the pager to already carry RelativeLayout params, and the centering
        // rule is added to those same params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)pager.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        carouselLayout.addView(pager, 1, layoutParams);
        pager.setAdapter(new CarouselPagerAdapter(carouselFsAd, apiResults));
    }

    private void applyCarouselHeader(CarouselFsAd carouselFsAd, List<AdPopupInfo> apiResults, boolean isShowAd) {
        Context context = carouselFsAd.getContext();
        int headerId =  context.getResources().getIdentifier("carousel_header_container", "id", context.getPackageName());
        int headerTextId = context.getResources().getIdentifier("carousel_header_text", "id", context.getPackageName());
        // INVISIBLE, unlike GONE, keeps the header's space, so the layout does not shift when no
        // ad is shown.
        carouselFsAd.getFsAdViewLayout().findViewById(headerId).setVisibility(isShowAd ? View.VISIBLE : View.INVISIBLE);

        if (!isShowAd) {
            return;
        }

        ((TextView)carouselFsAd.getFsAdViewLayout().findViewById(headerTextId)).setText(apiResults.get(0).getTitle());
    }
}
