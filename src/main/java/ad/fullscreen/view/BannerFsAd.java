/*
 * Rotates banner ads in a full-screen ad view by posting numbered messages to a BannerController
 * and handling them in handleMessage. setAds fills the list, and showCachedAds starts the cycle
 * with message 1 (show the ad at adIndex) or message 0 (no-ad view). Message 2 advances the index
 * and schedules the next ad after the current ad's duration, and message 3 asks for more ads once
 * the list is used up. Fragment stop pauses the controller through message 4, and message 5
 * resumes it.
 */
package ad.fullscreen.view;

import ads.ui.AdManager;
import ad.control.AdEventDispatcher;
import ad.control.GestureEventListener;
import ad.control.view.BannerController;
import app.ad.enums.AdFormat;
import app.ad.enums.BooleanFlag;
import app.ad.popup.AdPopupInfo;
import ads.util.DeviceInfo;
import ads.util.NetworkUtil;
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

public class BannerFsAd extends BaseAdView {
    private BannerController adHandler;
    private boolean loadFailed;
    private boolean hasAds;
    private boolean showing;
    /**
     * Position in ads of the ad being shown; it only grows, because setAds appends new ads after
     * the old ones instead of resetting it.
     */
    private int adIndex;
    private List<AdPopupInfo> ads = new ArrayList<>();
    private String adUnitId;

    public BannerFsAd(Context context, AdFragment fsAdView, String adUnitId) {
        super(context, fsAdView);
        this.adUnitId = adUnitId;
        adHandler = new BannerController(this);
        adIndex = 0;
        loadFailed = false;
        hasAds = false;
        showing = false;
    }

    /**
     * Sends a message to show the next ad, or the no-ad view if loading failed.
     * @param hasError true if loading the ads failed, otherwise false.
     */
    private void requestAd(boolean hasError) {
        // Marks the view as showing before the message is queued; message 0 leads to the no-ad
        // view and message 1 to the ad at adIndex.
        showing = true;
        if (hasError) {
            adHandler.sendMessage(0, this);
        } else {
            adHandler.sendMessage(1, this);
        }
    }

    /**
     * Whether an ad can be showed.
     * @return true if an ad can be showed, false otherwise.
     */
    private boolean canShowAd(AdPopupInfo adInfo) {
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            return false;
        }

        if (adInfo == null) {
            return false;
        }

        // An ad passes if its close-delay flag equals BooleanFlag.TRUE's value, or if no package
        // named by its target URL value is installed; with the flag unset and that package present
        // it is refused.
        boolean hasCloseDelay = adInfo.getCloseDelay() == BooleanFlag.TRUE.getValue();
        boolean isContainPackage = DeviceInfo.isPackageInstalled(getContext(), adInfo.getTargetUrl());
        return hasCloseDelay || !isContainPackage;
    }

    @Override
    public void onFragmentStopped(AdFragment adFragment) {
        adHandler.sendMessage(4, this);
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
        // A null or empty list counts as a failed load and at once requests the no-ad view; a
        // non-empty list is appended, so ads from later loads follow those already rotated.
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
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.BANNER;
    }

    @Override
    public int getViewId() {
        Resources resources = getResources();
        return resources.getIdentifier("banner_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages for other objects are left unhandled by returning false; every case then reads
        // this instance's fields while acting on the cast ad.
        if (!(msg.obj instanceof BannerFsAd)) {
            return false;
        }
        BannerFsAd ad = (BannerFsAd) msg.obj;

        switch (msg.what) {
        case 5:
            // Resuming restarts the cycle only if the controller was paused, so repeated resumes
            // do not queue the same ad twice.
            if (adHandler.isPaused()) {
                adHandler.resume();
                requestAd(loadFailed);
            }
            return true;
        case 4:
            adHandler.pause();
            return true;
        case 1:
            if (!adHandler.isPaused()) {
                // Past the end of the list nothing is shown and false is returned; after the last
                // ad this keeps happening until setAds appends more.
                if (adIndex >= ads.size()) {
                    return false;
                }

                AdPopupInfo adInfo = ads.get(adIndex);
                // A refused ad shows the no-ad view without advancing adIndex.
                if (!canShowAd(adInfo)) {
                    adHandler.sendMessage(0, ad);
                } else {
                    adHandler.showAd(ad, adInfo);
                }
            }
            return true;
        case 2:
            // The ad's width field is read as seconds: a value of 5 gives 5 × 1000 = 5000 ms
            // before message 1 shows the next ad.
            int turnTime = ads.get(adIndex).getWidth() * (int) DateUtils.SECOND_IN_MILLIS;
            adIndex = adIndex + 1;
            // When the index passes the last ad, message 3 asks for new ads and a debug string
            // resource is logged; the delayed message 1 is still queued and shows whatever lies at
            // the new index if setAds has appended anything by then.
            if (adIndex >= ads.size()) {
                adHandler.sendMessage(3, ad);

                Resources resources = getResources();
                int resId = resources.getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
                PolyLogger.logDebugResource(getContext(), resId);
            }

            adHandler.sendMessage(1, turnTime, ad);
            return true;
        case 3:
            // New ads are requested only while the controller is not paused.
            if (!adHandler.isPaused()) {
                requestAds();
            }
            return true;
        case 0:
            adHandler.showNoAd(ad);
            return true;
        default:
            return false;
        }
    }

    @Override
    void setupViews() {
        Resources resource = getResources();
        int resId = resource.getIdentifier("fsad_banner_layout", "layout", getActivity().getPackageName());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(resId, (ViewGroup) getFsAdViewLayout());
        androidx.core.view.GestureDetectorCompat gestureDetector = new androidx.core.view.GestureDetectorCompat(getActivity(), new GestureEventListener(new OfflineAdListener(this)));

        View adView = view.findViewById(resource.getIdentifier("banner_image_view", "id", getActivity().getPackageName()));
        adView.setOnTouchListener(new AdTouchListener(this, gestureDetector));
    }

    @Override
    void showCachedAds() {
        requestAd(loadFailed);
    }

    @Override
    void showEmptyState() {
        // Only records the failure; the no-ad view appears on the next showCachedAds, which passes
        // loadFailed to requestAd.
        loadFailed = true;
    }
}
