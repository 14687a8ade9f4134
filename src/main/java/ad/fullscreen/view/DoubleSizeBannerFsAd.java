/*
 * Rotates double-size banner ads in a full-screen ad view with the same numbered-message cycle as
 * the single banner, using codes 1000 to 1005 on a DoubleBannerController. It differs in two ways:
 * ads that fail canShowAd are skipped by advancing the index until one passes or the list runs
 * out, and showing the no-ad view schedules a fresh ad request after a configured delay. Fragment
 * stop pauses the controller with 1004, while resuming the fragment does nothing here.
 */
package ad.fullscreen.view;

import ads.ui.AdManager;
import ad.control.AdEventDispatcher;
import ad.control.GestureEventListener;
import ad.control.view.DoubleBannerController;
import app.ad.enums.AdFormat;
import app.ad.enums.BooleanFlag;
import app.ad.popup.AdPopupInfo;
import ads.util.DeviceInfo;
import ads.util.PolyLogger;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DoubleSizeBannerFsAd extends BaseAdView {
    private DoubleBannerController adHandler;
    private boolean hasAds;
    private boolean loadFailed;
    private boolean showing;
    /**
     * Index into ads of the ad being tried; it advances on skips and after each shown ad and is
     * never reset, since setAds appends.
     */
    private int adIndex;
    private List<AdPopupInfo> ads = new ArrayList<>();
    private String adUnitId;

    public DoubleSizeBannerFsAd(Context context, AdFragment fsAdView, String adUnitId) {
        super(context, fsAdView);
        this.adUnitId = adUnitId;
        this.adHandler = new DoubleBannerController(this);
        this.adIndex = 0;
        this.loadFailed = false;
        this.hasAds = false;
        this.showing = false;
    }

    /**
     * Send a message to create an advertisement view.
     * @param hasError true if last request failed, otherwise false.
     */
    private void requestAd(boolean hasError) {
        showing = true;
        if (hasError) {
            adHandler.sendMessage(1000, this);
        } else {
            adHandler.sendMessage(1001, this);
        }
    }

    /**
     * Whether an ad can be showed.
     * @return true if an ad can be showed, false otherwise.
     */
    private boolean canShowAd(AdPopupInfo adInfo) {
        // Unlike the single banner, network state is not checked; a non-null ad passes if its
        // close-delay flag is set or no package named by its target URL value is installed.
        if (adInfo == null) {
            return false;
        }

        boolean hasCloseDelay = adInfo.getCloseDelay() == BooleanFlag.TRUE.getValue();
        boolean isContainPackage = DeviceInfo.isPackageInstalled(getContext(), adInfo.getTargetUrl());
        return hasCloseDelay || !isContainPackage;
    }

    @Override
    public void onFragmentResumed(AdFragment adFragment) {
    }

    @Override
    public void onFragmentStopped(AdFragment adFragment) {
        adHandler.sendMessage(1004, this);
    }

    @Override
    public void onFragmentDestroyed(AdFragment adFragment) {
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.CLOSE_AD, getAdUnitId());
        showing = false;
        if (adHandler.isPending()) {
            adHandler.cancel();
        }
        AdManager.clear(getAdUnitId());
    }

    @Override
    public void setAds(List<AdPopupInfo> adInfo) {
        // A null or empty list marks the load failed and posts 1000, which shows the no-ad view
        // and schedules a retry; otherwise the ads are appended.
        if (adInfo == null || adInfo.size() < 1) {
            loadFailed = true;
            requestAd(loadFailed);
        } else {
            ads.addAll(adInfo);
            loadFailed = false;
            hasAds = true;
        }
    }

    @Override
    void showEmptyState() {
        // Only sets the flag; the next showCachedAds then posts 1000 instead of 1001.
        loadFailed = true;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.DOUBLE_SIZE_BANNER;
    }

    @Override
    public int getViewId() {
        Resources resources = getResources();
        return resources.getIdentifier("double_size_banner_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!(msg.obj instanceof DoubleSizeBannerFsAd)) {
            return false;
        }
        DoubleSizeBannerFsAd ad = (DoubleSizeBannerFsAd) msg.obj;

        switch (msg.what) {
        case 1005:
            // Resuming restarts the cycle only if the controller was paused.
            if (adHandler.isPaused()) {
                adHandler.resume();
                requestAd(loadFailed);
            }
            return true;
        case 1004:
            adHandler.pause();
            return true;
        case 1001:
            if (!adHandler.isPaused()) {
                // With no ad at adIndex, false is returned and nothing is scheduled.
                if (adIndex >= ads.size()) {
                    return false;
                }

                AdPopupInfo adInfo = ads.get(adIndex);
                // Skipping example: with 3 ads and adIndex 2 refused, adIndex becomes 3, 3 < 3
                // fails, and 1000 is posted for the no-ad view; with adIndex 0 refused it becomes
                // 1 and 1001 tries the next ad.
                if (!canShowAd(adInfo)) {
                    adIndex += 1;
                    adHandler.sendMessage(adIndex < ads.size() ? 1001 : 1000, ad);
                } else {
                    adHandler.showAd(ad, adInfo);
                }
            }
            return true;
        case 1002:
            // Width is read as seconds of display time: width 10 gives 10000 ms before the next
            // 1001; reaching the end also posts 1003 to request more ads.
            int turnTime = ads.get(adIndex).getWidth() * (int) DateUtils.SECOND_IN_MILLIS;
            adIndex = adIndex + 1;
            if (adIndex >= ads.size()) {
                adHandler.sendMessage(1003, ad);

                Resources resources = getResources();
                int resId = resources.getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
                PolyLogger.logDebugResource(getContext(), resId);
            }

            adHandler.sendMessage(1001, turnTime, ad);
            return true;
        case 1003:
            // The request is skipped while paused, so a retry scheduled by 1000 that arrives
            // during a pause is dropped rather than deferred.
            if (!adHandler.isPaused()) {
                requestAds();
            }
            return true;
        case 1000:
            // After the no-ad view, 1003 is scheduled after the integer resource
            // offline_banner_reload_duration_milli_sec, so an empty or fully skipped list keeps
            // retrying the ad request.
            adHandler.showNoAd(ad);

            Resources resources = getResources();
            int retryTimes = resources.getInteger(resources.getIdentifier("offline_banner_reload_duration_milli_sec", "integer", getActivity().getPackageName()));
            adHandler.sendMessage(1003, retryTimes, ad);
            return true;
        default:
            return false;
        }
    }

    @Override
    void setupViews() {
        Resources resource = this.getResources();
        int resId = resource.getIdentifier("fsad_double_size_banner_layout", "layout", getActivity().getPackageName());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(resId, (ViewGroup) getFsAdViewLayout());
        // Touches on the image view feed a gesture detector whose listener wraps an
        // OfflineAdCallback, where a single tap opens the offline ad URL.
        androidx.core.view.GestureDetectorCompat gestureDetector = new androidx.core.view.GestureDetectorCompat(getActivity(), new GestureEventListener(new OfflineAdCallback(this)));

        View adView = view.findViewById(resource.getIdentifier("double_size_banner_image_view", "id", getActivity().getPackageName()));
        adView.setOnTouchListener(new GestureTouchListener(this, gestureDetector));
    }

    @Override
    void showCachedAds() {
        requestAd(loadFailed);
    }
}
