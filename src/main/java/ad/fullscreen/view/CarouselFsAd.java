/*
 * Shows a carousel of ads in a full-screen ad view through a CarouselController, driven by message
 * 500. showCachedAds marks the view started and posts 500 with an auto-reload flag in arg1;
 * handling it shows the carousel with the current ad list and marks it shown. Fragment stop clears
 * that mark so a later resume posts 500 again, and setLoading supplies the loaded and auto-reload
 * flags the message uses.
 */
package ad.fullscreen.view;

import ads.ui.AdManager;
import ad.control.AdEventDispatcher;
import ad.control.view.CarouselController;
import app.ad.enums.AdFormat;
import app.ad.popup.AdPopupInfo;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CarouselFsAd extends BaseAdView {
    private CarouselController adHandler;
    private boolean loaded;
    private boolean autoReload;
    private boolean carouselShown;
    private boolean started;
    private boolean adsLoaded;
    private boolean displaying;
    private List<AdPopupInfo> ads = new ArrayList<>();
    private String adUnitId;

    public CarouselFsAd(Context context, AdFragment fsAdView, String adUnitId) {
        super(context, fsAdView);
        this.adUnitId = adUnitId;
        adHandler = new CarouselController(this);
        this.loaded = false;
        this.autoReload = false;
        this.carouselShown = false;
        this.started = false;
        this.adsLoaded = false;
        this.displaying = false;
    }

    @Override
    public void onFragmentStopped(AdFragment fsAdHolder) {
        carouselShown = false;
    }

    @Override
    public void onFragmentDestroyed(AdFragment fsAdHolder) {
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.CLOSE_AD, getAdUnitId());
        this.displaying = false;

        // Without a controller only the close event is sent, and the ad unit is not cleared from
        // AdManager.
        if (adHandler == null) {
            return;
        }

        adHandler.cancel();
        AdManager.clear(getAdUnitId());
    }

    @Override
    public void setAds(List<AdPopupInfo> adInfo) {
        // A null list keeps the previous ads; any other list, even an empty one, replaces them.
        if (adInfo == null) {
            return;
        }

        ads.clear();
        ads.addAll(adInfo);
        adsLoaded = true;
    }

    @Override
    protected void setLoading(boolean resume) {
        this.loaded = true;
        this.autoReload = resume;
    }

    @Override
    public void onFragmentResumed(AdFragment fsAdHolder) {
        // Re-posts the carousel only after showCachedAds has started it and a stop has cleared
        // carouselShown, so a resume without a prior stop does not show it again.
        if (started && !carouselShown) {
            adHandler.sendMessage(500, this, autoReload ? 1 : 0);
        }
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.CAROUSEL;
    }

    @Override
    public int getViewId() {
        Resources resources = getResources();
        return resources.getIdentifier("carousel_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!(msg.obj instanceof CarouselFsAd)) {
            return false;
        }
        CarouselFsAd ad = (CarouselFsAd) msg.obj;

        switch (msg.what) {
        case 500:
            // Before setLoading has run, another 500 is scheduled after the integer resource
            // common_retry_duration_milli_sec, carrying the same arg1; this pass still goes on to
            // show the carousel.
            if (!loaded) {
                Resources res = getResources();
                int retryTimes = res.getInteger(res.getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName()));
                adHandler.sendMessage(500, retryTimes, this, msg.arg1);
            }

            adHandler.showCarousel(ad, ads, msg.arg1 == 1);
            carouselShown = true;
            displaying = true;
            return true;
        default:
            return false;
        }
    }

    @Override
    void showEmptyState() {
    }

    @Override
    void setupViews() {
        Resources res = getResources();
        int resId = res.getIdentifier("fsad_carousel_layout", "layout", getActivity().getPackageName());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(resId, (ViewGroup) getFsAdViewLayout());
    }

    @Override
    void showCachedAds() {
        started = true;
        adHandler.sendMessage(500, this, autoReload ? 1 : 0);
    }
}
