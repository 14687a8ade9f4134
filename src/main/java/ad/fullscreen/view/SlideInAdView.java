/*
 * Runs one slide-in heads-up ad through numbered messages that it posts through adHandler and
 * handles in handleMessage. setAds keeps the first ad and posts 400 to download its banner. The
 * download callbacks set the response flags and, on success, post 401 to bind the stream.
 * showCachedAds posts 402, which keeps retrying until a download has answered and then shows the
 * ad. 403 removes the heads-up view and 404 cancels; the fragment stop and destroy callbacks post
 * them. Building the view also writes a SkipRecord for the ad unit.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;

import ad.control.AdEventDispatcher;
import ad.control.view.SlideInAd;
import ads.panel.AdDownloadTask;
import ads.ui.AdManager;
import app.ad.db.SlideInDao;
import app.ad.enums.AdFormat;
import app.ad.popup.AdPopupInfo;
import app.frequency.SkipRecord;

import java.io.FileInputStream;
import java.util.Date;
import java.util.List;

import jp.co.cydalor.polymorphicads.view.common.FSHeadsUpView;

public class SlideInAdView extends BaseAdView implements AdDownloadTask.DownloadListener,
        FSHeadsUpView.DismissCallback {

    /**
     * Created in the constructor; every fetch, bind, show, removal and cancel below goes through
     * it as a numbered message.
     */
    private SlideInAd adHandler;
    private String adUnitId;
    private FSHeadsUpView headsUpView;
    /**
     * Stream handed over by onDownloadComplete and bound by message 401; it stays null until a
     * download succeeds.
     */
    private FileInputStream adStream;
    private boolean hasAd;
    /**
     * responded becomes true on either download callback, and message 402 polls it; hasAd then
     * tells success from failure.
     */
    private boolean responded;
    /**
     * Set only by onDownloadComplete and never cleared in this class, so a later failed download
     * does not switch showCachedAds off.
     */
    private boolean ready;
    private AdPopupInfo ad;
    /**
     * Passed to the heads-up view each time getHeadsUpView hands it out.
     */
    private int displayTime;
    private Context context;

    /**
     * Collects the constructor arguments; each setter ignores negative values, so setPosition(-1)
     * leaves position at 0.
     */
    public static class SlideInAdBuilder {

        private Context context;
        private String adUnitId;
        private AdFragment adConfig;

        private int slotIndex = 0;
        private int position = 0;
        /**
         * Display time used when setDisplayTime is never called or only gets negative values.
         */
        private int displayTime = 6;

        public SlideInAdBuilder(Context context, AdFragment adConfig, String adUnitId) {
            this.context = context;
            this.adConfig = adConfig;
            this.adUnitId = adUnitId;
        }

        public SlideInAdBuilder setSlotIndex(int slotIndex) {
            if (slotIndex < 0) return this;
            this.slotIndex = slotIndex;
            return this;
        }

        public SlideInAdBuilder setPosition(int position) {
            if (position < 0) return this;
            this.position = position;
            return this;
        }

        public SlideInAdBuilder setDisplayTime(int displayTime) {
            if (displayTime < 0) return this;
            this.displayTime = displayTime;
            return this;
        }

        public SlideInAdView build() {
            SlideInAdView slideInAdView = new SlideInAdView(this);

            return slideInAdView;
        }

    }

    /**
     * Constructing the view already stores a SkipRecord, so every build() writes one record even
     * if no ad is ever shown.
     */
    public SlideInAdView(SlideInAdBuilder builder) {
        super(builder.context, builder.adConfig);

        this.adUnitId = builder.adUnitId;
        this.displayTime = builder.displayTime;
        this.adHandler = new SlideInAd(this);
        this.responded = false;
        this.hasAd = false;
        this.ready = false;
        this.context = builder.context;

        logEvent(builder.slotIndex, builder.position);
    }

    private void logEvent(int slotIndex, int position) {
        // The builder's slotIndex is stored as the interval time and position as the skip count,
        // with the current time in milliseconds as the last show date.
        SkipRecord.Builder skipDataBuilder = new SkipRecord.Builder(adUnitId);
        skipDataBuilder.setIntervalTime(slotIndex);
        skipDataBuilder.setLastShowDate(new Date().getTime());
        skipDataBuilder.setSkipCount(position);
        SlideInDao.insert(getContext(), skipDataBuilder.build());
    }

    private void createHeadsUpView() {
        // The layout is found by name at runtime; getIdentifier returns 0 when no such resource
        // exists, and inflating 0 throws Resources.NotFoundException.
        int slideInLayout = this.getResources().getIdentifier(
                "fsad_slide_in_layout", "layout", getActivity().getPackageName());

        // Inflated without a parent; setCallback(this) sends dismissal to onDismissed, which
        // removes the view through 403.
        headsUpView = (FSHeadsUpView) LayoutInflater.from(getContext()).inflate(slideInLayout, null);
        headsUpView.setParentView(this);
        headsUpView.setCallback(this);

    }

    /**
     * showCachedAds checks this so that it does not start a second show while one is on screen.
     */
    public boolean isRequesting() {
        return adHandler != null && adHandler.isShown();
    }

    @Override
    public void onDismissed() {
        // remove the slide-in view
        adHandler.sendMessage(403, this);
    }

    @Override
    public void onFragmentStopped(AdFragment adFragment) {
        // Stopping only removes the view; destroying also posts 404 to cancel.
        adHandler.sendMessage(403, this);
    }

    @Override
    public void onDownloadComplete(FileInputStream stream) {
        // All three flags are set before 401 is posted, so a pending 402 retry sees the answer and
        // shows the ad.
        responded = true;
        hasAd = true;
        ready = true;

        adStream = stream;
        // bind the downloaded content
        adHandler.sendMessage(401, this);

        AdEventDispatcher.sendEvent(context,
                AdEventDispatcher.EventType.SUCCESS_RESPONSE_AD_REQUEST,
                getAdUnitId());
    }

    @Override
    public void onFragmentDestroyed(AdFragment adFragment) {
        adHandler.sendMessage(403, this);
        // cancel the slide-in
        adHandler.sendMessage(404, this);

        AdManager.flush(getAdUnitId());
    }

    @Override
    public void setAds(List<AdPopupInfo> ads) {
        if (ads == null || ads.isEmpty()) {
            return;
        }

        // Only the first ad is kept; a null or empty list leaves ad as it was and posts nothing.
        ad = ads.get(0);
        // fetch the ad content
        adHandler.sendMessage(400, this);
    }

    @Override
    public void onDownloadFailed() {
        // ready is left untouched, so a failure does not undo an earlier successful download.
        responded = true;
        hasAd = false;

        AdEventDispatcher.sendEvent(context,
                AdEventDispatcher.EventType.FAILURE_RESPONSE_AD_REQUEST,
                getAdUnitId());
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.SLIDE_IN;
    }

    @Override
    void setupViews() {
        createHeadsUpView();
    }

    @Override
    void showEmptyState() {

    }

    public FSHeadsUpView getHeadsUpView() {
        // Returns null after 403 has dropped the view, until setupViews or showCachedAds inflates
        // a new one.
        if (headsUpView == null) {
            return null;
        }

        headsUpView.setDisplayTime(displayTime);
        return headsUpView;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public int getViewId() {
        return this.getResources().getIdentifier(
                "slide_in_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Messages whose obj is not a SlideInAdView are left unhandled by returning false.
        if (!(msg.obj instanceof SlideInAdView)) {
            return false;
        }

        final SlideInAdView myself = (SlideInAdView) msg.obj;

        switch (msg.what) {
            case 400:
                // setAds assigns ad before it posts 400, so the banner URL comes from the ad that
                // was stored last.
                adHandler.fetchAd(myself, ad.getBannerUrl());
                break;
            case 401:
                adHandler.bindContent(myself, adStream, ad);
                break;
            case 402:
                // wait for the response, then show the ad
                if (!responded) {
                    // Until a download callback has run, 402 posts itself again after the
                    // common_retry_duration_milli_sec delay; after a failure it returns false and
                    // the polling stops.
                    int retryDurationResId = this.getResources().getIdentifier(
                            "common_retry_duration_milli_sec", "integer", getActivity()
                                    .getPackageName());
                    adHandler.sendMessage(402, getResources().getInteger(
                            retryDurationResId), this);
                } else if (hasAd) {
                    adHandler.show(myself, adUnitId, ad);
                } else {
                    return false;
                }
                break;
            case 403:
                adHandler.removeHeadsUpView(myself);
                // Clearing the reference makes the next showCachedAds inflate a fresh view and
                // bind the stored stream again.
                headsUpView = null;
                break;
            case 404:
                if (adHandler == null) {
                    return false;
                }
                adHandler.cancel();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    void showCachedAds() {
        // Does nothing before a successful download, while the ad is already shown, or when
        // AdManager.getInitialized() is true.
        if (!isReady()) {
            return;
        }
        if (isRequesting()) {
            return;
        }
        if (AdManager.getInitialized()) {
            return;
        }

        // After 403 has dropped the view, it is rebuilt and 401 is posted ahead of 402, so binding
        // is requested before showing.
        if (headsUpView == null) {
            createHeadsUpView();
            adHandler.sendMessage(401, this);
        }

        adHandler.sendMessage(402, this);
    }

}
