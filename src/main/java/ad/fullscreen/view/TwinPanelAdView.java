/*
 * Shows a two-panel ad in which the left and right panels each rotate through their own ad list,
 * driven by numbered messages that it posts through the TwinPanelAd scheduler and handles in
 * handleMessage. setAds deals new ads alternately to the two panels; showCachedAds or a resume
 * starts the rotation. The rotation shows each playable ad, waits for that ad's duration, moves
 * on, and requests ads again when a panel runs out. With no ads, or with an ad that can't be
 * played, the panel shows a no-ad view and a reload is scheduled. In every message, arg1 chooses
 * the panel: 0 is left, any other value is right.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ad.control.AdEventDispatcher;
import ad.control.GestureEventListener;
import ad.control.view.TwinPanelAd;
import ads.ui.AdManager;
import ads.util.DeviceInfo;
import ads.util.PolyLogger;
import app.ad.enums.AdFormat;
import app.ad.enums.BooleanFlag;
import app.ad.popup.AdPopupInfo;
import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.List;

public class TwinPanelAdView extends BaseAdView {

    private List<AdPopupInfo> leftAds = new ArrayList<>();
    private List<AdPopupInfo> rightAds = new ArrayList<>();
    private TwinPanelAd scheduler;
    /**
     * Indices only grow and are never reset in this class; new ads are appended to the lists, so
     * the rotation goes on from where it stopped.
     */
    private int leftIndex;
    private int rightIndex;
    private String adUnitId;
    /**
     * Decides whether startRotation begins with the no-ad view (900) or with normal rotation
     * (901).
     */
    private boolean noAds;
    private boolean loaded;
    private boolean active;
    private int retryCount;

    public TwinPanelAdView(Context context, AdFragment adFragment, String adUnitId) {
        super(context, adFragment);
        this.adUnitId = adUnitId;
        this.scheduler = new TwinPanelAd(this);
        this.retryCount = 0;
        this.leftIndex = 0;
        this.rightIndex = 0;
        this.noAds = false;
        this.loaded = false;
        this.active = false;
    }

    private void startRotation(boolean showNoAdPanel) {
        // Posts the same message for both panels, arg 0 and arg 1, so each panel runs its own
        // independent cycle.
        active = true;
        // arg 0 is the left panel, arg 1 the right one
        if (showNoAdPanel) {
            this.scheduler.sendMessage(900,
                    this, 0);
            this.scheduler.sendMessage(900,
                    this, 1);
        } else {
            this.scheduler.sendMessage(901,
                    this, 0);
            this.scheduler.sendMessage(901,
                    this, 1);
        }
    }

    private boolean isAdPlayable(AdPopupInfo ad) {
        if (ad == null) {
            return false;
        }

        // An ad can be played if its display type equals BooleanFlag.TRUE's value, or if its
        // target URL is not an installed package; a non-web ad whose target is installed is
        // skipped.
        boolean isWebContent = ad.getDisplayType() == BooleanFlag.TRUE.getValue();
        boolean shouldOpenBrowser =
                !DeviceInfo.isPackageInstalled(getContext(), ad.getTargetUrl());

        if (isWebContent || shouldOpenBrowser) {
            return true;
        }

        return false;
    }

    private void addAds(List<AdPopupInfo> list) {
        if (list == null || list.size() < 1) {
            return;
        }

        for (AdPopupInfo info : list) {
            // Ties go to the left, so with empty lists the ads A, B, C land left, right, left;
            // later batches go on balancing from the current sizes.
            if (leftAds.size() <= rightAds.size()) {
                leftAds.add(info);
            } else {
                rightAds.add(info);
            }
        }
    }

    @Override
    public void onFragmentStopped(AdFragment adFragment) {
        // Posts a pause (904) for each panel; message 905 is what resumes and restarts the
        // rotation.
        this.scheduler.sendMessage(904, this, 0);
        this.scheduler.sendMessage(904, this, 1);
    }

    @Override
    public void onFragmentResumed(AdFragment adFragment) {
    }

    @Override
    public void onFragmentDestroyed(AdFragment adFragment) {
        AdEventDispatcher.sendEvent(getActivity(),
                AdEventDispatcher.EventType.CLOSE_AD,
                getAdUnitId());

        active = false;

        // Cancels the scheduler only if it reports pending work, then clears this unit's ads in
        // AdManager.
        if (this.scheduler.isPending()) {
            this.scheduler.cancel();
        }

        AdManager.clear(getAdUnitId());
    }

    @Override
    public void setAds(List<AdPopupInfo> ads) {
        // A null or empty result shows the no-ad view on both sides at once; a non-empty one only
        // stores the ads and waits for showCachedAds.
        if (ads == null || ads.size() < 1) {
            noAds = true;
            startRotation(noAds);
            return;
        }

        addAds(ads);
        noAds = false;
        loaded = true;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.TWIN_PANEL;
    }

    @Override
    void setupViews() {
        int layout =
                getResources().getIdentifier("fsad_twin_panel_layout", "layout",
                        getActivity().getPackageName());
        // Passing the base layout as root attaches the inflated panels to it directly.
        View view = LayoutInflater.from(getContext()).inflate(layout, (ViewGroup) getFsAdViewLayout());

        // One detector and one OfflineAdOwnerCallback serve both panels, so a tap on either one
        // opens the same page.
        final GestureDetectorCompat gestureDetector =
                new GestureDetectorCompat(
                        getActivity(),
                        new GestureEventListener(new OfflineAdOwnerCallback(this)));

        final int leftPiece =
                getResources().getIdentifier("twin_panel_left_piece_image_view", "id",
                        getActivity().getPackageName());
        final int rightPiece =
                getResources().getIdentifier("twin_panel_right_piece_image_view", "id",
                        getActivity().getPackageName());

        view.findViewById(leftPiece)
                .setOnTouchListener(new LeftPieceTouchListener(this, gestureDetector));
        view.findViewById(rightPiece)
                .setOnTouchListener(new RightPieceTouchListener(this, gestureDetector));

    }

    @Override
    void showEmptyState() {
        noAds = true;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier(
                "double_size_banner_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!(msg.obj instanceof TwinPanelAdView)) {
            return false;
        }

        boolean left = (msg.arg1 == 0);
        // adc passes the panel selector on unchanged to every message posted again below.
        int adc = msg.arg1;
        final TwinPanelAdView myself = (TwinPanelAdView) msg.obj;

        List<AdPopupInfo> adInfos;
        if (left) {
            adInfos = leftAds;
        } else {
            adInfos = rightAds;
        }

        switch (msg.what) {

            // show the current ad of the panel
            case 901:
                // While paused, 901 is consumed without showing anything, which ends the cycle
                // until 905 starts it again.
                if (this.scheduler.isPaused()) {
                    return true;
                }

                int index;
                if (left) {
                    // An index past the end means nothing is shown and nothing is posted again for
                    // this panel.
                    if (leftIndex >= adInfos.size()) {
                        return false;
                    }
                    index = leftIndex;
                } else {
                    if (rightIndex >= adInfos.size()) {
                        return false;
                    }
                    index = rightIndex;
                }

                AdPopupInfo adInfo = adInfos.get(index);
                if (isAdPlayable(adInfo)) {
                    this.scheduler.show(myself, adInfo, left);
                    return true;
                }

                // if ad is unplayable, move past it and show the no-ad panel instead.
                if (left) {
                    leftIndex++;
                } else {
                    rightIndex++;
                }
                // Instead of trying the next ad at once, the panel goes to the no-ad view, which
                // then schedules a reload.
                this.scheduler.sendMessage(900,
                        myself, adc);
                break;
            // show the no-ad panel and reload later
            case 900: {
                this.scheduler.showNoAdPanel(myself, left);
                // The reload delay comes from an integer resource looked up by name; 900 always
                // schedules a 903 afterward.
                int delayDuration =
                        getResources().getInteger(
                                getResources()
                                        .getIdentifier("offline_banner_reload_duration_milli_sec",
                                                "integer",
                                                getActivity().getPackageName()));
                this.scheduler.sendMessage(
                        903,
                        delayDuration,
                        myself, adc);

                break;
            }

            // reload the ads
            case 903:
                // A reload that falls due while paused is dropped.
                if (this.scheduler.isPaused()) {
                    return true;
                }

                requestAds();
                break;
            // pause
            case 904:
                this.scheduler.pause();
                break;
            // resume
            case 905:
                // 905 acts only when paused, so a second resume can't start another rotation on
                // both panels.
                if (!this.scheduler.isPaused()) {
                    return true;
                }

                this.scheduler.resume();
                startRotation(noAds);
                break;
            // move the panel to its next ad
            case 902: {
                // The width of the ad being shown is read as seconds before the index moves: a
                // width of 5 delays the next 901 by 5000 ms. The current index must still lie
                // inside the list.
                int showDuration = adInfos.get(left ? leftIndex : rightIndex).getWidth() * 1000;
                if (left) {
                    leftIndex++;
                } else {
                    rightIndex++;
                }

                // Once the panel has passed its last ad a reload is posted; the delayed 901 still
                // follows and returns false unless new ads were appended in the meantime.
                if ((left ? leftIndex : rightIndex) >= adInfos.size()) {
                    this.scheduler.sendMessage(903, myself, adc);
                    int msgId = getResources().getIdentifier(
                            "finish_ad_rotation", "string", getActivity().getPackageName());
                    PolyLogger.logDebugResource(getContext(), msgId);
                }

                this.scheduler.sendMessage(
                        901,
                        showDuration,
                        myself, adc);
                break;
            }
            default:
                return false;
        }

        return true;
    }

    @Override
    void showCachedAds() {
        // Restarts both panels, beginning with the no-ad view when noAds is set.
        startRotation(noAds);
    }

}
