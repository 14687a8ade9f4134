/*
 * Rotates a list of rectangle banner ads inside a full-screen ad fragment, driven by numbered
 * messages posted to a RectangleBannerHandler and handled back here in handleMessage. Message 501
 * shows or skips the ad at currentIndex, 502 advances after that ad's display time, 503 requests
 * more ads, and 500 shows the no-ad state and schedules a reload. 504 and 505 pause and resume the
 * handler. Fragment lifecycle callbacks feed pause and teardown into the same handler, and
 * adsExhausted decides whether a restart goes to the no-ad state or to the rotation.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ad.control.AdEventDispatcher;
import ad.control.GestureEventListener;
import ad.control.view.RectangleBannerHandler;
import ads.ui.AdManager;
import ads.ui.ViewIdResources;
import ads.util.DeviceInfo;
import ads.util.PolyLogger;
import app.ad.enums.AdFormat;
import app.ad.enums.BooleanFlag;
import app.ad.popup.AdPopupInfo;

public class RectangleBannerView extends BaseAdView {

    private List<AdPopupInfo> ads;
    private String adUnitId;
    private int currentIndex;
    private boolean adsLoaded;
    private boolean adsExhausted;
    private RectangleBannerHandler adController;
    private boolean rotationPending;

    public RectangleBannerView(Context context, AdFragment fragment, String adUnitId)
    {
        super(context, fragment);
        this.ads = new ArrayList<>();
        this.adUnitId = adUnitId;
        this.adController = new RectangleBannerHandler(this);
        this.currentIndex = 0;
        this.adsExhausted = false;
        this.adsLoaded = false;
        this.rotationPending = false;
    }

    /**
     * Starts the rotation: 500 for the no-ad state when isEmpty is true, otherwise 501 to show the
     * ad at currentIndex.
     */
    private void scheduleAd(boolean isEmpty) {
        rotationPending = true;
        adController.sendMessage(isEmpty ? 500 : 501, this);
    }

    /**
     * An ad is rejected when it is null, or when the package named by its target URL is installed
     * and its close-delay value isn't BooleanFlag.TRUE. For example, an installed target whose
     * close-delay is TRUE still shows.
     */
    private boolean canShowAd(AdPopupInfo ad) {
        if (ad == null) {
            return false;
        }
        boolean localApp = ad.getCloseDelay() == BooleanFlag.TRUE.getValue();
        boolean installedApp = DeviceInfo.isPackageInstalled(getContext(), ad.getTargetUrl());
        if (installedApp && !localApp) {
            return false;
        }
        return true;
    }

    @Override
    public void onFragmentStopped(AdFragment fragment) {
        // Only pauses the handler; 505 later resumes it and restarts scheduling.
        adController.sendMessage(504, this);
    }

    @Override
    public void onFragmentDestroyed(AdFragment fragment) {
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.CLOSE_AD, getAdUnitId());
        rotationPending = false;
        // Pending messages are cancelled so that queued rotation steps do not run after the
        // fragment is gone.
        if (adController.isPending()) {
            adController.cancel();
        }
        AdManager.clear(getAdUnitId());
    }

    @Override
    public void setAds(List<AdPopupInfo> data) {
        // A null or empty list sends the view straight to the no-ad state, which retries through
        // 503 after the reload delay.
        if (data == null || data.size() < 1) {
            adsExhausted = true;
            scheduleAd(adsExhausted);
            return;
        }
        // New ads are appended to the existing list, and currentIndex is not reset, so they play
        // after the ads already shown.
        ads.addAll(data);
        adsExhausted = false;
        adsLoaded = true;
    }

    @Override
    public void onFragmentResumed(AdFragment fragment) {
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.RECTANGLE_BANNER;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("rectangle_banner_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object object = msg.obj;
        if (!(object instanceof RectangleBannerView)) {
            return false;
        }
        RectangleBannerView view = (RectangleBannerView) object;

        int delayMs;
        switch (msg.what) {
            case 501:
                // While paused, the message is consumed without showing anything; 505 later
                // reschedules from the same index.
                if (adController.isPaused()) {
                    return true;
                }
                // Past the end of the list there is nothing to show; in that case 502 has already
                // queued a reload with 503.
                if (currentIndex >= ads.size()) {
                    return false;
                }
                AdPopupInfo ad = ads.get(currentIndex);
                // An ad that fails canShowAd is skipped; after the last ad, the view moves to the
                // no-ad state.
                if (!canShowAd(ad)) {
                    currentIndex += 1;
                    adController.sendMessage(currentIndex < ads.size() ? 501 : 500, view);
                } else {
                    adController.showBanner(view, ad);
                }
                return true;

            case 503:
                if (adController.isPaused()) {
                    return true;
                }
                requestAds();
                return true;

            case 502: {
                // getWidth is read as seconds of display time, so a value of 5 gives a 5000 ms
                // delay before the next 501. currentIndex must still point at the ad just shown.
                delayMs = ads.get(currentIndex).getWidth() * 1000;
                currentIndex += 1;
                // After the last ad, 503 asks for more ads at once while 501 still follows after
                // the delay. If the reload hasn't appended ads by then, 501 finds the index past
                // the end and does nothing.
                if (currentIndex >= ads.size()) {
                    adController.sendMessage(503, view);
                    int resourceId = getResources().getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
                    PolyLogger.logDebugResource(getContext(), resourceId);
                }
                adController.sendMessage(501, delayMs, view);
                return true;
            }

            case 500: {
                adController.showNoAd(view);
                // The retry delay is an integer resource looked up by name at run time.
                int resourceId = getResources().getIdentifier("offline_banner_reload_duration_milli_sec", "integer", getActivity().getPackageName());
                int retryTime = getResources().getInteger(resourceId);
                adController.sendMessage(503, retryTime, view);
                return true;
            }

            case 504:
                adController.pause();
                return true;

            case 505:
                // Resume acts only while the handler is paused, so a repeated 505 can't start a
                // second rotation.
                if (!adController.isPaused()) {
                    return true;
                }
                adController.resume();
                scheduleAd(adsExhausted);
                return true;
        }
        return false;
    }

    @Override
    void setupViews() {
        int layoutId = getResources().getIdentifier("fsad_rectangle_banner_layout", "layout", getActivity().getPackageName());
        View parentView = LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getFsAdViewLayout());

        // Touches on the banner image go to a gesture detector that reports to
        // OfflineAdCallback2.
        androidx.core.view.GestureDetectorCompat detector = new androidx.core.view.GestureDetectorCompat(getActivity(),
                new GestureEventListener(new OfflineAdCallback2(this)));
        int bannerImageId = ViewIdResources.rectangle_banner_image_view;
        View.OnTouchListener handler = new TouchForwarder(this, detector);
        parentView.findViewById(bannerImageId).setOnTouchListener(handler);
    }

    @Override
    void showCachedAds() {
        // adsExhausted chooses between the no-ad state and the ad at currentIndex.
        scheduleAd(adsExhausted);
    }

    @Override
    void showEmptyState() {
        // Only records the state; the no-ad view appears when showCachedAds or a resume next
        // schedules 500.
        adsExhausted = true;
    }
}
