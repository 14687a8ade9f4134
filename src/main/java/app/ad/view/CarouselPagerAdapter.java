/*
 * Feeds a carousel ViewPager with one CarouselFragment per AdPopupInfo. Fragments are built once
 * in the constructor and managed through the host ad view's child fragment manager. The page width
 * and the pager width are also read once in the constructor, from a dimension resource and from
 * the CarouselViewPager in the host layout, and their ratio sets each page's share of the pager.
 * The host's layout must therefore already hold the resized pager when the adapter is created.
 */
package app.ad.view;

import android.app.Activity;
import android.app.Fragment;

import androidx.legacy.app.FragmentStatePagerAdapter;

import ad.display.dialog.CarouselFragment;
import ad.fullscreen.view.CarouselFsAd;
import app.ad.popup.AdPopupInfo;
import jp.co.cydalor.polymorphicads.view.common.CarouselViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * カルーセル専用のpagerアダプター
 */
public class CarouselPagerAdapter extends FragmentStatePagerAdapter {

    private CarouselFsAd host;
    private int pageWidth;
    private int viewPagerWidth;
    private List<CarouselFragment> items = new ArrayList<CarouselFragment>();

    public CarouselPagerAdapter(CarouselFsAd host, List<AdPopupInfo> infos) {
        // The child fragment manager keeps the page fragments nested inside the host's ad view
        // fragment.
        super(host.getFsAdView().getChildFragmentManager());
        this.host = host;
        // Sizes are read before the pages are built and are not refreshed later, so a later pager
        // resize does not change the page width.
        this.applySizes(host);
        this.loadItems(infos);
    }

    private void applySizes(CarouselFsAd host) {
        this.pageWidth = this.measurePageWidth(host);
        this.viewPagerWidth = this.measureViewPager(host);
    }

    /**
     * Each fragment gets its index i as its position, and the order of infos becomes the page
     * order.
     */
    private void loadItems(List<AdPopupInfo> infos) {
        items.clear();
        for (int i = 0; i < infos.size(); i++) {
            CarouselFragment item = CarouselFragment.newInstance(host, infos.get(i), i);
            items.add(i, item);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Each page takes carousel_page_width of the pager's width, so several pages show side by side.
     */
    @Override
    public float getPageWidth(int position) {
        // Float division: a 300 px page in a 1000 px pager gives 0.3, so about three pages fit on
        // screen. A zero pager width gives Infinity.
        return (float) pageWidth / viewPagerWidth;
    }

    private int measureViewPager(CarouselFsAd host) {
        Activity activity = host.getActivity();
        // The view ID is looked up by name; the found view must be a CarouselViewPager or the cast
        // throws.
        int viewPagerId = activity.getResources()
                .getIdentifier("carousel_view_pager", "id", activity.getPackageName());
        return ((CarouselViewPager) host.getFsAdViewLayout().findViewById(viewPagerId)).getResizedWidth();
    }

    private int measurePageWidth(CarouselFsAd host) {
        Activity activity = host.getActivity();
        int pageWidthId = activity.getResources()
                .getIdentifier("carousel_page_width", "dimen", activity.getPackageName());
        // getDimensionPixelSize converts the dimension to whole pixels, so it is in the same unit
        // as the pager width it is divided by.
        return host.getResources().getDimensionPixelSize(pageWidthId);
    }

}
