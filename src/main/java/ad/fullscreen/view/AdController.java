/*
 * Configures and shows one interstitial ad unit. Building it writes a frequency record to
 * InterstitialDao right away. setAds keeps the first ad and marks the view ready. showCachedAds
 * sends code 100 only if the view is ready, no "interstitial_fragment" is present, and AdManager's
 * initialized flag is clear. Codes sent through presenter.sendMessage match the cases of
 * handleMessage: 100 calls showInterstitial and 101 calls showTwoButtonFragment. Destroying the
 * hosting fragment cancels any pending presenter work and clears the unit in AdManager.
 */
package ad.fullscreen.view;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Message;

import ad.control.view.InterstitialShower;
import app.ad.db.InterstitialDao;
import app.ad.enums.AdFormat;
import app.ad.popup.AdPopupInfo;
import app.frequency.CacheEntry;
import ads.ui.AdManager;

import java.util.Date;
import java.util.List;

public class AdController extends BaseAdView {

    private String adUnitId;
    /**
     * Holds the first entry of the last non-empty list given to setAds. It stays null until then
     * and is passed to the presenter as it is.
     */
    private AdPopupInfo adInfo;
    private InterstitialShower presenter;
    /**
     * Set only by setAds and never reset, so once an ad has arrived, showCachedAds passes its
     * first guard for good.
     */
    private boolean ready;

    /**
     * The record is saved during construction, so each build() writes one database entry stamped
     * with the current time before any ad is set or shown.
     */
    private AdController(InterstitialAdViewBuilder builder) {
        super(builder.context, builder.adInfoHolder);
        adUnitId = builder.adUnitIdOption;
        presenter = new InterstitialShower(this);
        ready = false;
        saveRecord(builder.offsetX, builder.offsetY);
    }

    /**
     * offsetX becomes the interval time and offsetY the skip count. Both are 0 unless the builder
     * was given non-negative values.
     */
    private void saveRecord(int offsetX, int offsetY) {
        CacheEntry.Builder builder = new CacheEntry.Builder(adUnitId);
        builder.setIntervalTime(offsetX);
        builder.setLastShowDate(new Date().getTime());
        builder.setSkipCount(offsetY);
        CacheEntry record = builder.build();
        InterstitialDao.insert(getContext(), record);
    }

    /**
     * Returns true while the activity's fragment manager holds a fragment tagged
     * "interstitial_fragment", which keeps a second interstitial from being stacked on it.
     */
    public boolean isInterstitialShowing() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        if(fragmentManager == null) {
            return false;
        }
        return fragmentManager.findFragmentByTag("interstitial_fragment") != null;
    }

    @Override
    public void setAds(List<AdPopupInfo> adInfoList) {
        // A null or empty list leaves ready false. Otherwise only the first entry is used.
        if(adInfoList == null || adInfoList.isEmpty()) {
            return;
        }
        adInfo = adInfoList.get(0);
        ready = true;
    }

    @Override
    public void onFragmentDestroyed(AdFragment fragment) {
        // Cancels only when the presenter reports pending work. The unit is cleared in AdManager
        // either way.
        if(presenter.isPending()) {
            presenter.cancel();
        }
        AdManager.clear(getAdUnitId());
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.INTERSTITIAL;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("interstitial_view_id", "id", getActivity().getPackageName());
    }

    @Override
    void showEmptyState() {
        return;
    }

    @Override
    void setupViews() {
        return;
    }

    @Override
    void showCachedAds() {

        // Checks in order: ad ready, no interstitial on screen, AdManager flag clear. The first
        // check that fails returns without sending anything.
        if(!isReady()) {
            return;
        }
        if(isInterstitialShowing()) {
            return;
        }
        // AdView.setPlaying writes this flag, so an interstitial is held back while a
        // picture-in-picture movie marks itself playing.
        if(AdManager.getInitialized()) {
            return;
        }

        presenter.sendMessage(100, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns false when obj is not an AdController or the code is neither 100 nor 101; a
        // handled code returns true. The presenter receives the adInfo field, which is null if
        // setAds has not supplied an ad.
        if(!(message.obj instanceof AdController)) {
            return false;
        }
        AdController targetView = (AdController) message.obj;
        switch (message.what) {
            case 100:
                presenter.showInterstitial(targetView, adUnitId, adInfo);
                break;
            case 101:
                presenter.showTwoButtonFragment(targetView, adInfo);
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Collects the constructor arguments. Negative offsets are ignored and the earlier value is
     * kept: setOffsetX(30) followed by setOffsetX(-5) still leaves 30.
     */
    public static class InterstitialAdViewBuilder {

        private Context context;
        private String adUnitIdOption;
        private AdFragment adInfoHolder;

        private int offsetX = 0;
        private int offsetY = 0;

        public InterstitialAdViewBuilder(Context context, AdFragment adInfoHolder, String adUnitIdOption) {
            this.context = context;
            this.adInfoHolder = adInfoHolder;
            this.adUnitIdOption = adUnitIdOption;
        }

        public InterstitialAdViewBuilder setOffsetX(int second) {
            if(second < 0) {
                return this;
            }
            offsetX = second;
            return this;
        }

        public InterstitialAdViewBuilder setOffsetY(int count) {
            if(count < 0) {
                return this;
            }
            offsetY = count;
            return this;
        }

        public AdController build() {
            return new AdController(this);
        }
    }
}
