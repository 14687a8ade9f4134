/*
 * Plays a list of rectangle video ads, some native (NAST) and some JavaScript, inside a
 * full-screen ad fragment. Every step is sequenced through numbered messages posted to a
 * RectangleMovieHandler and handled back in handleMessage. showCachedAds picks the path for the ad
 * at currentIndex: JavaScript ads go to 808, NAST ads wait in 812 for NastFetchTask to fill
 * nastData and copy its URLs into the ad, and NAST and other ads then preload through 810.
 * Download, player and fragment callbacks post further messages to show, play, pause and close the
 * movie and to send progress, impression and click reports. 809 moves on to the next ad when one
 * fails.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import ad.control.AdEventDispatcher;
import ad.control.AdRequestHelper;
import ad.control.view.RectangleMovieHandler;
import ad.request.AdMarkup;
import ads.panel.AdDownloadTask;
import ads.panel.UrlLauncher;
import ads.ui.AdManager;
import app.ad.creative.AdSettings;
import app.ad.enums.ActionType;
import app.ad.enums.AdFormat;
import app.ad.enums.AdNetwork;
import app.ad.enums.VideoProgress;
import app.ad.popup.AdPopupInfo;
import jp.co.cydalor.polymorphicads.view.common.FSJavaScriptMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSNastView;

public class RectangleMovieView extends BaseAdView implements
        AdDownloadTask.DownloadListener,
        View.OnKeyListener,
        FSJavaScriptMovieView.MovieListener, FSNastView.NastCallback, FSMovieView.MovieCallback {

    private FSNastView nastView;
    private FSMovieView movieView;
    private List<AdPopupInfo> adList2;
    private List<AdNetwork> adTypes;
    private String adUnitId;
    private RectangleMovieHandler controller;
    private VideoProgress playbackState;
    private Context context;

    private boolean wasPlaying;
    private boolean isReady;
    private boolean hasMovie;
    private boolean milestoneReached;
    private boolean prepared;
    private boolean playing;
    private FileInputStream movieStream;
    private int currentIndex;

    /**
     * NastFetchTask writes these on the main thread when its fetch finishes. nastReady stays false
     * from fetchNastData until then, and message 812 polls it.
     */
    AdMarkup nastData;
    boolean nastReady;
    private boolean startTracked;
    private boolean endTracked;


    public RectangleMovieView(Context context, AdFragment fragment, String adUnitId)
    {
        super(context, fragment);
        adList2 = new ArrayList<AdPopupInfo>();
        adTypes = new ArrayList<AdNetwork>();
        this.context = context;
        this.adUnitId = adUnitId;
        isReady = false;
        hasMovie = false;
        wasPlaying = false;
        milestoneReached = false;
        prepared = false;
        playing = false;
    }

    private boolean isNastAd() {
        // Reads the ad at currentIndex, so currentIndex must lie inside adList2 whenever the list
        // is non-empty; 809 wraps it to 0 to keep it there.
        return adList2 != null && !adList2.isEmpty() && adList2.get(currentIndex).getActionType() == ActionType.NAST;
    }

    private void applyNastData() {
        final AdMarkup advertisement = nastData;
        // Without markup the ad is skipped through 809. Otherwise the native view gets the markup
        // but stays hidden until onMovieCompleted. The ad's impression, banner and click URLs are
        // overwritten with the markup's image, video and action URLs before 810 preloads.
        if (nastData == null) {
            this.controller.sendMessage(809, this);
            return;
        }
        nastView.setNastData(advertisement);
        nastView.setVisibility(View.GONE);
        adList2.get(currentIndex).setImpressionUrl(advertisement.primaryImage.url);
        adList2.get(currentIndex).setBannerUrl(advertisement.video.url);
        adList2.get(currentIndex).setClickUrl(advertisement.action.url);
        this.controller.sendMessage(810, this);
    }

    private boolean isJavaScriptAd() {
        return adList2 != null && !adList2.isEmpty() && adList2.get(currentIndex).getActionType() == ActionType.JAVASCRIPT;
    }

    @Override
    public void onCountdownStopped() {
        // Ends the movie and re-enters 800, which shows the movie view for the current ad once it
        // is prepared.
        movieView.finishMovie();
        this.controller.sendMessage(800, this);
    }

    @Override
    public void onPositionUpdate(double position) {
        if (isNastAd()) {
            return;
        }
        // Each stage from VideoProgress.fromProgress is reported once, when it changes. Positions
        // inside the same stage stop at the equality check, and COMPLETE is left to
        // onMovieCompleted.
        VideoProgress progress = VideoProgress.fromProgress(position);
        if (progress == null) {
            return;
        }
        if (progress == playbackState) {
            return;
        }
        if (progress == VideoProgress.COMPLETE) {
            return;
        }
        playbackState = progress;
        AdRequestHelper.requestVideoComplete(getContext(), adList2.get(currentIndex), progress);
    }

    @Override
    public void onSecondsLeft(int secondsLeft) {
        if (isJavaScriptAd()) {
            return;
        }
        if (isNastAd()) {
            return;
        }
        // Fires once for the life of the view, on the first update where secondsLeft is at least
        // the ad's display duration. With a duration of 5, a call with 12 reports, and every later
        // call returns here.
        if (milestoneReached) {
            return;
        }
        if (secondsLeft < adList2.get(currentIndex).getDisplayDuration()) {
            return;
        }
        milestoneReached = true;
        AdRequestHelper.requestMoneyDecision(getActivity(), adList2.get(currentIndex));
        AdManager.setInitialized(true);
    }

    @Override
    public void onMovieError(MediaPlayer mediaPlayer, int what, int extra) {
        this.controller.sendMessage(809, this);
    }

    @Override
    public void onUrlRedirect(Uri url) {
        if (url == null) {
            return;
        }
        UrlLauncher.open(getActivity(), url);
    }

    @Override
    public void onDownloadComplete(FileInputStream stream) {
        // Stores the downloaded stream, then queues 800 to show the movie view and 801 to play the
        // stream, in that order.
        hasMovie = true;
        movieStream = stream;
        this.controller.sendMessage(800, this);
        this.controller.sendMessage(801, this);
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
    }

    @Override
    public void onLinkOpened(final String clickUrl) {
        // Each tracker flag is never reset, so each URL is fetched at most once for the life of
        // this view.
        if (isNastAd() && !startTracked) {
            fetchUrlData(nastData.clickTracker.url);
            startTracked = true;
        }
        UrlLauncher.open(context, clickUrl);
        AdEventDispatcher.sendEvent(context, AdEventDispatcher.EventType.SUCCESS_CLICK_AD, adUnitId);
    }

    public void fetchNastData(String query, String baseUrl) {
        // Cleared first so that 812 keeps waiting until this task finishes. The task doesn't read
        // the params passed to it.
        nastReady = false;
        NastFetchTask nastLoader = new NastFetchTask(this, context, baseUrl, query);
        nastLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
    }

    @Override
    public void onCardsLoaded(List<AdSettings> data) {
        boolean hasNast = false;
        // Only the first APP_LOVIN setting starts a fetch. With none, nastReady is set and
        // nastData cleared, so a NAST ad passes 812 at once and applyNastData skips it through
        // 809.
        for (AdSettings setting : data) {
            if (setting.getType() == AdNetwork.APP_LOVIN) {
                fetchNastData(setting.getLabel(), setting.getPlacementId());
                hasNast = true;
                break;
            }
        }
        if (!hasNast) {
            nastReady = true;
            nastData = null;
        }
    }

    @Override
    protected void onAdsLoaded(List<AdNetwork> data, boolean isCached) {
        // A null or empty list keeps the previous ad types; otherwise they are replaced. 808
        // indexes this list with currentIndex, in step with adList2.
        if (data == null || data.size() < 1) {
            return;
        }
        adTypes.clear();
        adTypes.addAll(data);
    }

    @Override
    public void onSoundChanged(boolean on) {
    }

    @Override
    public void onBannerClicked() {
        nastView.setVisibility(View.GONE);
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.CLOSE_AD, getAdUnitId());

    }

    @Override
    public void onFragmentDestroyed(AdFragment fragment) {
        this.controller.sendMessage(807, this);
        AdManager.setInitialized(false);
        AdManager.remove(getAdUnitId(), AdManager.AdType.RECTANGLE_MOVIE);
    }

    @Override
    public void setAds(List<AdPopupInfo> data) {
        // Same rule as onAdsLoaded: empty input keeps the old list, otherwise it is replaced.
        // currentIndex is not reset.
        if (data == null || data.size() < 1) {
            return;
        }
        adList2.clear();
        adList2.addAll(data);
    }

    public void fetchUrlData(String signedUrl) {
        // A tracker hit whose response is ignored.
        UrlFetchTask loader = new UrlFetchTask(this, context, signedUrl);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
    }

    @Override
    public void onDownloadFailed() {
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
    }

    @Override
    public void onFragmentResumed(AdFragment fragment) {
        // JavaScript ads are skipped here and in onFragmentPaused and onMovieStopped, so they get
        // no 804, 805 or 806 messages.
        if (isJavaScriptAd()) {
            return;
        }
        this.controller.sendMessage(805, this);
    }

    @Override
    public void onAdClosed() {
        nastView.setVisibility(View.GONE);
        movieView.setVisibility(View.VISIBLE);
        movieView.finishMovie();
        this.controller.sendMessage(800, this);
    }

    @Override
    public void onFragmentPaused(AdFragment fragment) {
        if (isJavaScriptAd()) {
            return;
        }
        this.controller.sendMessage(804, this);
    }

    @Override
    public void onNoInventory() {
        this.controller.sendMessage(809, this);
    }

    @Override
    public void onMovieStopped() {
        if (isJavaScriptAd()) {
            return;
        }
        this.controller.sendMessage(806, this);
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.RECTANGLE_MOVIE;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("rectangle_movie_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onMovieReady() {
        prepared = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object object = msg.obj;
        if (!(object instanceof RectangleMovieView)) {
            return false;
        }
        // Delay in ms that 800 and 812 use to re-post themselves while they wait.
        int resourceId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());

        RectangleMovieView view = (RectangleMovieView) object;
        switch (msg.what) {
            case 811:
                return true;

            case 806:
                wasPlaying = false;
                // 806 and 807 both cancel pending messages after closing or dismissing, and clear
                // the playing state.
                this.controller.closeMovie(view);
                this.controller.cancel();
                AdManager.setInitialized(false);
                setPlaying(false);
                return true;

            case 807:
                this.controller.dismissMovie(view);
                this.controller.cancel();
                AdManager.setInitialized(false);
                setPlaying(false);
                return true;

            case 804:
                // Pause (804) and resume (805) are ignored until onControlsHidden sets isReady.
                if (!isReady) {
                    return true;
                }
                this.controller.pauseMovie(view);
                return true;

            case 805:
                if (!isReady) {
                    return true;
                }
                this.controller.stopMovie(view);
                return true;

            case 803:
                this.controller.resumeMovie(view);
                AdManager.setInitialized(true);
                setPlaying(true);
                wasPlaying = true;
                return true;

            case 800:
                // Waits for onMovieReady: until prepared is set, 800 re-posts itself after each
                // retry delay.
                if (!prepared) {
                    this.controller.sendMessage(800, getResources().getInteger(resourceId), this);
                    return true;
                }
                this.controller.showMovieView(view, adList2.get(currentIndex));
                return true;

            case 801:
                this.controller.playMovieStream(view, movieStream);
                return true;

            case 810:
                // For NAST ads, applyNastData has put the markup's image URL in the impression
                // field, so that URL is what gets preloaded.
                this.controller.preloadMovie(view, adList2.get(currentIndex).getImpressionUrl());
                return true;

            case 802:
                this.controller.replayMovie(view);
                return true;

            case 812:
                // Polls until NastFetchTask or onCardsLoaded sets nastReady.
                if (!nastReady) {
                    this.controller.sendMessage(812, getResources().getInteger(resourceId), this);
                    return true;
                }
                applyNastData();
                return true;

            case 808:
                // adTypes needs an entry at every index of adList2 that holds a JavaScript ad.
                this.controller.showJavaScriptMovie(view, adList2.get(currentIndex), adTypes.get(currentIndex));
                return true;

            case 809:
                // Moves to the next ad. After the last one the index wraps to 0 and nothing more
                // is shown until showCachedAds runs again. For example, with three ads and
                // currentIndex 2, the index becomes 0 and the sequence stops.
                currentIndex += 1;
                if (currentIndex >= adList2.size()) {
                    currentIndex = 0;
                    return true;
                }
                this.showCachedAds();
                return false;

        }
        return false;
    }

    @Override
    public void onControlsHidden() {
        // isReady is never cleared in this view, so once the controls have hidden, later pause and
        // resume messages are acted on.
        isReady = true;
        hasMovie = true;
        this.controller.sendMessage(803, this);
    }

    @Override
    public void onMovieCompleted() {
        // NAST ads end by swapping the video for the native view instead of sending a completion
        // report.
        if (isNastAd()) {
            movieView.setVisibility(View.GONE);
            nastView.setVisibility(View.VISIBLE);
            return;
        }
        movieView.hideControls();
        AdRequestHelper.requestVideoComplete(getContext(), adList2.get(currentIndex), VideoProgress.COMPLETE);
        AdManager.remove(getAdUnitId(), AdManager.AdType.RECTANGLE_MOVIE);
        AdManager.setInitialized(false);
    }

    @Override
    public void onControlsShown() {
        // Replays the movie each time the controls show. For NAST ads it then hits the impression
        // tracker; other ads get an impression request on every call.
        this.controller.sendMessage(802, this);
        if (isNastAd()) {
            if (!endTracked) {
                fetchUrlData(nastData.impressionTracker.url);
                endTracked = true;
            }
            return;
        }
        AdRequestHelper.requestImpression(getContext(), getAdUnitId(), adList2.get(currentIndex));
    }


    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the release of the Back key dismisses, and returning false leaves the event to
        // other listeners.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            this.controller.sendMessage(807, this);
            AdManager.clear(getAdUnitId());
            AdManager.setInitialized(false);
        }
        return false;
    }

    @Override
    public void onRetry() {
        // controller exists only after setupViews has run.
        if (this.controller == null) {
            return;
        }
        this.controller.sendMessage(807, this);
    }

    public void setPlaying(boolean value) {
        // Keeps AdManager's initialized flag in step with the playing flag.
        AdManager.setInitialized(value);
        playing = value;
    }

    @Override
    public void setupViews() {
        int layoutId = getResources().getIdentifier("fsad_rectangle_movie_layout", "layout", getActivity().getPackageName());
        View parentView = LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getFsAdViewLayout());

        int nastViewId = getResources().getIdentifier("rectangle_nast_view", "id", getActivity().getPackageName());
        nastView = (FSNastView) parentView.findViewById(nastViewId);
        nastView.setCallback(this);
        nastView.setVisibility(View.GONE);

        int movieViewId = getResources().getIdentifier("rectangle_movie_view", "id", getActivity().getPackageName());
        movieView = (FSMovieView) parentView.findViewById(movieViewId);
        movieView.setCallback(this);

        // The handler is created here, so any path that posts messages must run after setupViews.
        this.controller = new RectangleMovieHandler(this);
    }

    @Override
    void showCachedAds() {
        // JavaScript ads skip the preload, NAST ads first wait for markup through 812, and other
        // ads preload at once.
        if (isJavaScriptAd()) {
            this.controller.sendMessage(808, this);
            return;
        }
        if (isNastAd()) {
            this.controller.sendMessage(812, this);
            return;
        }
        this.controller.sendMessage(810, this);
    }

    @Override
    void showEmptyState() {
    }
}
