/*
 * Runs a picture-in-picture movie ad. A heads-up overlay, inflated from layout resources, plays
 * the movie. Tapping it, finishing it or repeating it expands it into a full movie fragment with
 * the orientation locked. Callbacks from the movie views, the download task, the hosting fragment
 * and the key listener mostly set flags and send numeric codes through PipAdHandler, and
 * handleMessage maps each code to a handler call. Boolean flags and the progress field limit
 * repeated impression and progress reports. setPlaying mirrors the playing state into AdManager's
 * initialized flag, which the interstitial and popup views check before showing.
 */
package ad.fullscreen.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;

import ad.control.AdEventDispatcher;
import ad.control.AdRequestHelper;
import ad.control.view.PipAdHandler;
import ad.display.dialog.ForceMovieFinishDialog2;
import ads.panel.AdDownloadTask;
import ads.ui.AdManager;
import app.ad.enums.AdFormat;
import app.ad.enums.VideoProgress;
import app.ad.popup.AdPopupInfo;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.view.common.FSMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;
import jp.co.cydalor.polymorphicads.view.common.FSPinPMovieView;

public class AdView extends BaseAdView implements View.OnKeyListener,
        PipAdHandler.PipListener, ForceMovieFinishDialog2.ForceMovieFinishCallback,
        AdDownloadTask.DownloadListener, FSMovieView.MovieCallback, FSPInPHeadsUpView.HeadsUpCallback,
        FSPinPMovieView.MovieStateListener {

    private Context context;
    private PipAdHandler presenter;
    /**
     * Holds a copy of the last non-empty list passed to setAds. Only its first entry is used, as
     * adInfo.
     */
    private List<AdPopupInfo> adInfoList = new ArrayList<>();
    private String adUnitId;
    private AdPopupInfo adInfo;
    /**
     * Set by onDownloadComplete and used by codes 709, 710 and 715. It is null until a download
     * has completed.
     */
    private FileInputStream movieStream;
    private FSPInPHeadsUpView headsUpView;
    private FSPinPMovieView movieView;
    /**
     * Set true by onDownloadComplete or onPlay and never cleared. It gates showCachedAds and the
     * fragment pause and resume handling.
     */
    private boolean ready;
    /**
     * Shared by onStop and onControlsShown, so only the first of them to run requests the
     * impression.
     */
    private boolean closing;
    private boolean movieLoaded;
    /**
     * True once the movie has been expanded through onFinished or onHeadsUpTapped. It blocks
     * repeated expansion and back-key handling; the impression branch of onControlsShown resets
     * it.
     */
    private boolean expanded;
    private boolean replayRequested;
    /**
     * Shared by onProgressChanged and onSecondsLeft, so the money decision request is sent at most
     * once across both.
     */
    private boolean quarterReached;
    /**
     * Set when a loop-back is reported as COMPLETE and cleared again by setAds.
     */
    private boolean threeQuarterReached;
    /**
     * Set by onMovieCompleted and onStop. Afterwards code 702 no longer shows the heads-up.
     */
    private boolean completed;
    /**
     * The furthest stage reported so far, compared through getCode(). Reports are sent only when a
     * new stage has a higher code.
     */
    private VideoProgress progress;
    private boolean pinpRequested;
    /**
     * Set by onPlay. Until then codes 705 and 706 do nothing.
     */
    private boolean pinpReady;
    /**
     * Returned by isExpanded. It is set by code 707 and by requestPlayback and never cleared here.
     */
    private boolean started;
    private boolean playing;

    /**
     * The handler gets this view both as its owner and as its listener. progress starts at NONE,
     * so the first recognised stage is always reported.
     */
    public AdView(Context context, AdFragment fragment, String adUnitId) {
        super(context, fragment);
        this.context = context;
        this.adUnitId = adUnitId;
        presenter = new PipAdHandler(this);
        presenter.setListener(this);
        ready = false;
        started = false;
        progress = VideoProgress.NONE;
    }

    /**
     * Acts only if playback was already on: 722 re-places the overlay for the current rotation.
     * Setting started makes isExpanded report true.
     */
    private void requestPlayback() {
        if(!playing) {
            return;
        }
        started = true;
        presenter.sendMessage(722, this);
    }

    /**
     * Resource ids are looked up by name in the host package. The layout is inflated with no
     * parent view, and the movie view is found twice by the same id: once to register the
     * callback, once to store it in the field.
     */
    private void createHeadsUpView() {
        int resId = getResources().getIdentifier("fsad_pinp_view_layout", "layout", getActivity().getPackageName());
        headsUpView = (FSPInPHeadsUpView) LayoutInflater.from(getContext()).inflate(resId, null);
        headsUpView.setParentView(this);
        headsUpView.setCallback(this);
        int movieViewId = getResources().getIdentifier("pinp_movie_view", "id", getActivity().getPackageName());
        FSPinPMovieView movieView = (FSPinPMovieView) headsUpView.findViewById(movieViewId);
        movieView.setCallback(this);
        int closeButtonId = getResources().getIdentifier("pinp_close_button", "id", getActivity().getPackageName());
        ImageButton closeButton = (ImageButton) headsUpView.findViewById(closeButtonId);
        closeButton.setOnClickListener(new CloseClickListener(this));
        this.movieView = (FSPinPMovieView) headsUpView.findViewById(movieViewId);
    }

    public boolean isExpanded() {
        return started;
    }

    /**
     * Sends 714 (finishMovie) on every call, but reports COMPLETE only while progress is below it.
     * If onPositionChanged has already sent COMPLETE, no second report goes out.
     */
    @Override
    public void onMovieCompleted() {
        completed = true;
        presenter.sendMessage(714, this);
        if(VideoProgress.COMPLETE.getCode() <= progress.getCode()) {
            return;
        }
        progress = VideoProgress.COMPLETE;
        AdRequestHelper.requestVideoComplete(getContext(), adInfo, VideoProgress.COMPLETE);
    }

    /**
     * Code 708 pauses the movie view, and completed stops later 702 messages from showing the
     * heads-up again. The impression is requested only if onControlsShown has not already done so.
     */
    @Override
    public void onStop() {
        presenter.sendMessage(708, this);
        completed = true;
        if(closing) {
            return;
        }
        closing = true;
        AdRequestHelper.requestImpression(getContext(), getAdUnitId(), adInfo);
    }

    /**
     * When closing is already set, this returns before anything else, so expanded is reset only on
     * the call that sends the impression.
     */
    @Override
    public void onControlsShown() {
        if(closing) {
            return;
        }
        closing = true;
        AdRequestHelper.requestImpression(getContext(), getAdUnitId(), adInfo);
        expanded = false;
    }

    @Override
    public void onRepeat() {
        // Code 712 expands the movie again, and replayRequested is later passed to setPaused by
        // code 716.
        replayRequested = true;
        presenter.sendMessage(712, this);
    }

    @Override
    public void onFinished() {
        // Expands only once: the first call sends 712 and the EXPANDED_ADVIEW event, and later
        // calls return until expanded is reset.
        if(expanded) {
            return;
        }
        expanded = true;
        presenter.sendMessage(712, this);
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.EXPANDED_ADVIEW, getAdUnitId());
    }

    @Override
    public void onPositionChanged(double position) {
        // Example: with progress at THREE_QUARTER or beyond, a position of 0.05 reports COMPLETE
        // and sets threeQuarterReached, and every later call returns at once until setAds.
        // Otherwise the position is mapped through VideoProgress.fromProgress and reported only if
        // its code is above the current one.
        if(threeQuarterReached) {
            return;
        }
        if(progress.getCode() >= VideoProgress.THREE_QUARTER.getCode() &&
            0.0 <= position && position <= 0.1) {
            threeQuarterReached = true;
            AdRequestHelper.requestVideoComplete(getContext(), adInfo, VideoProgress.COMPLETE);
            progress = VideoProgress.COMPLETE;
            return;
        }
        VideoProgress newStatus = VideoProgress.fromProgress(position);
        if(newStatus == null) {
            return;
        }
        if(newStatus.getCode() <= progress.getCode()) {
            return;
        }
        progress = newStatus;
        AdRequestHelper.requestVideoComplete(getContext(), adInfo, newStatus);
    }

    @Override
    public void onPositionUpdate(double position) {
        // Uses the same stage mapping as onPositionChanged but has no loop-back case. For example,
        // once progress is at a later stage, positions that map to an earlier stage send nothing.
        VideoProgress newStatus = VideoProgress.fromProgress(position);
        if(newStatus == null) {
            return;
        }
        if(newStatus.getCode() <= progress.getCode()) {
            return;
        }
        progress = newStatus;
        AdRequestHelper.requestVideoComplete(getContext(), adInfo, newStatus);
    }

    @Override
    public void onProgressChanged(int timeRemaining) {
        // Sends the money decision once, at the first value that is at least the ad's display
        // duration. With a duration of 5, a value of 3 returns and a value of 5 sends.
        if(quarterReached) {
            return;
        }
        if(timeRemaining < adInfo.getDisplayDuration()) {
            return;
        }
        quarterReached = true;
        AdRequestHelper.requestMoneyDecision(getActivity(), adInfo);
    }

    @Override
    public void onSecondsLeft(int secondsRemaining) {
        if(quarterReached) {
            return;
        }
        if(secondsRemaining < adInfo.getDisplayDuration()) {
            return;
        }
        quarterReached = true;
        AdRequestHelper.requestMoneyDecision(getActivity(), adInfo);
    }

    @Override
    public void onSoundChanged(boolean muted) {

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Always returns false, so the key event is never consumed. On back-key release while not
        // expanded, it sends 704, which closes the overlay and restores the orientation, and then
        // clears the unit in AdManager.
        if(expanded) {
            return false;
        }
        if(keyCode == KeyEvent.KEYCODE_BACK &&
            keyEvent.getAction() == KeyEvent.ACTION_UP) {
            presenter.sendMessage(704, this);
            AdManager.clear(getAdUnitId());
            return false;
        }
        return false;
    }

    @Override
    public void onFragmentStopped(AdFragment fragment) {
        // Sends 717 (resumeMovie) and then 705, which resumes the movie view only once pinpReady
        // is set.
        presenter.sendMessage(717, this);
        presenter.sendMessage(705, this);
    }

    @Override
    public void onFragmentResumed(AdFragment fragment) {
        // Acts only when the view is ready and started. requestPlayback re-places the overlay if
        // the view is playing; then 706 stops the movie view and 717 resumes the movie.
        if(!isReady()) {
            return;
        }
        if(!isExpanded()) {
            return;
        }
        requestPlayback();
        presenter.sendMessage(706, this);
        presenter.sendMessage(717, this);
    }

    @Override
    public void onFragmentPaused(AdFragment fragment) {
        if(!isReady()) {
            return;
        }
        if(!isExpanded()) {
            return;
        }
        // Sends 718 (pauseMovie) and then 705, in that order.
        presenter.sendMessage(718, this);
        presenter.sendMessage(705, this);
    }

    @Override
    public void onFragmentDestroyed(AdFragment fragment) {
        // Clears the initialized flag first, then tears down in order: 703 closes and removes the
        // overlay and drops headsUpView, 704 restores the orientation, 720 stops the movie and 719
        // dismisses the movie fragment. Finally the unit is cleared.
        AdManager.setInitialized(false);
        presenter.sendMessage(703, this);
        presenter.sendMessage(704, this);
        presenter.sendMessage(720, this);
        presenter.sendMessage(719, this);
        AdManager.clear(getAdUnitId());
    }

    @Override
    public void onSurfaceReady() {
        // The flag is set before 709 is sent, so that message displays the movie at once instead
        // of rescheduling itself.
        pinpRequested = true;
        presenter.sendMessage(709, this);
    }

    @Override
    public void onPlay() {
        // Code 707 restarts the movie view, sets started and calls setPlaying(true), so the view
        // counts as expanded from then on.
        pinpReady = true;
        ready = true;
        presenter.sendMessage(707, this);
    }

    @Override
    public void onHeadsUpTapped() {
        if(expanded) {
            return;
        }
        expanded = true;
        presenter.sendMessage(712, this);
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onHeadsUpClosed() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onControlsHidden() {
        presenter.sendMessage(716, this);
    }

    @Override
    public void onMovieError(MediaPlayer player, int what, int extra) {
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
    }

    @Override
    public void onCountdownStopped() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onMovieReady() {
        // Code 715 plays movieStream, which is null unless a download has completed.
        presenter.sendMessage(715, this);
    }

    @Override
    public void onMovieStopped() {
        // Sends 717 (resumeMovie), then 719 (dismiss the movie fragment and clear the flag), then
        // 714 (finishMovie).
        presenter.sendMessage(717, this);
        presenter.sendMessage(719, this);
        presenter.sendMessage(714, this);
    }


    /**
     * Called from the heads-up close button through CloseClickListener. It clears the initialized
     * flag and flushes the unit in AdManager.
     */
    public void closeAd() {
        AdManager.setInitialized(false);
        AdManager.flush(this.getAdUnitId());
    }

    @Override
    public void onDownloadComplete(FileInputStream stream) {
        // Keeps the stream for the later movie codes and marks the view ready before sending
        // READY_PLAY_MOVIE.
        movieLoaded = true;
        ready = true;
        movieStream = stream;
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
    }

    @Override
    public void onDownloadFailed() {
        AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
    }

    @Override
    public void setAds(List<AdPopupInfo> adInfoList) {
        // Replaces the list contents with the new entries and takes the first as adInfo. It sends
        // 721 to preload the banner URL, and resets threeQuarterReached and progress so the new ad
        // reports stages from NONE. Other flags, such as quarterReached, completed and closing,
        // keep their values.
        if(adInfoList == null || adInfoList.size() < 1) {
            return;
        }
        this.adInfoList.clear();
        this.adInfoList.addAll(adInfoList);
        adInfo = adInfoList.get(0);
        presenter.sendMessage(721, this);
        threeQuarterReached = false;
        progress = VideoProgress.NONE;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.PICTURE_IN_PICTURE_MOVIE;
    }

    public FSPInPHeadsUpView getHeadsUpView() {
        if(headsUpView == null) {
            return null;
        }
        return headsUpView;
    }

    public FSPinPMovieView getMovieView() {
        if(movieView == null) {
            return null;
        }
        return movieView;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("rectangle_movie_view_id", "id", getActivity().getPackageName());
    }

    @Override
    void showEmptyState() {
        return;
    }

    @Override
    void showCachedAds() {

        // Shows nothing until the view is ready and not yet started. The heads-up view is created
        // on first use, then 702 shows it unless completed is set.
        if(!isReady()) {
            return;
        }
        if(isExpanded()) {
            return;
        }
        if(headsUpView == null) {
            createHeadsUpView();
        }
        presenter.sendMessage(702, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns false when obj is not an AdView or the code has no case. Some cases return true
        // early, while others break to the shared return true. The retry delay resource is looked
        // up on every message.
        if(!(message.obj instanceof AdView)) {
            return false;
        }
        int retryDurationId = getResources().
                getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());
        AdView targetView = (AdView) message.obj;
        switch (message.what) {
            case 702:
                // Once the movie has completed or stopped, the heads-up is not shown again, but
                // the message still counts as handled.
                if(completed) {
                    return true;
                }
                presenter.showHeadsUp(targetView, adUnitId, adInfo);
                break;
            case 703:
                AdManager.setInitialized(false);
                presenter.closeOverlay(targetView);
                presenter.removeOverlay(targetView);
                headsUpView = null;
                return true;
            case 704:
                if(presenter == null) {
                    return false;
                }
                presenter.closeOverlayIfOpen(targetView);
                presenter.restoreOrientation(targetView);
                return true;
            case 705:
                // 705 and 706 are ignored until onPlay has set pinpReady.
                if(!pinpReady) {
                    return true;
                }
                presenter.resumeMovieView(targetView);
                break;
            case 706:
                if(!pinpReady) {
                    return true;
                }
                presenter.stopMovieView(targetView);
                break;
            case 707:
                presenter.restartMovieView(targetView);
                started = true;
                setPlaying(true);
                return true;
            case 708:
                presenter.pauseMovieView(targetView);
                return true;
            case 709:
                // Reschedules itself after the retry delay until pinpRequested is set, then
                // displays the movie with the downloaded stream.
                if(!pinpRequested) {
                    presenter.sendMessage(
                            709,
                            getResources().getInteger(retryDurationId),
                            this);
                    return true;
                }
                presenter.displayMovie(targetView, movieStream, adInfo);
                return true;
            case 710:
                presenter.setMovieSource(targetView, movieStream);
                break;
            case 711:
                presenter.preload(targetView, adInfo.getImpressionUrl());
                break;
            // Expansion runs in this order: resume the movie view, close and remove the overlay,
            // mark the view playing, lock the orientation, then send 713.
            case 712: {
                presenter.resumeMovieView(targetView);
                presenter.closeOverlay(targetView);
                presenter.removeOverlay(targetView);
                setPlaying(true);
                presenter.lockOrientation(targetView);
                presenter.sendMessage(713, this);
                return true;
            }
            case 713:
                // While the rotation is 0 or 180, 713 is sent again after the retry delay.
                // showMovieFragment is called on every pass either way.
                if(presenter.getRotation(targetView) == Surface.ROTATION_0 ||
                        presenter.getRotation(targetView) == Surface.ROTATION_180) {
                    presenter.sendMessage(
                            713,
                            getResources().getInteger(retryDurationId),
                            this
                    );
                }
                presenter.showMovieFragment(targetView, adInfo);
                break;
            case 714:
                presenter.finishMovie(targetView, adInfo);
                break;
            case 721:
                // replaceAll treats ".m3u8" as a regular expression. Each match is removed from
                // the banner URL before preloading.
                presenter.preload(targetView, adInfo.getBannerUrl().replaceAll(".m3u8", ""));
                break;
            case 715:
                presenter.playMovie(targetView, movieStream);
                break;
            case 716:
                presenter.setPaused(targetView, replayRequested);
                break;
            case 717:
                presenter.resumeMovie(targetView);
                break;
            case 718:
                presenter.pauseMovie(targetView);
                break;
            case 719:
                AdManager.setInitialized(false);
                presenter.dismissMovieFragment(targetView);
                break;
            case 720:
                presenter.stopMovie(targetView);
                break;
            case 722:
                presenter.updateOverlayPosition(targetView);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void setupViews() {
        if(headsUpView == null) {
            createHeadsUpView();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Every change also sets AdManager's initialized flag, so other ad views see a playing movie
     * as a reason to hold back.
     */
    public void setPlaying(boolean playing) {
        AdManager.setInitialized(playing);
        this.playing = playing;
    }

    public boolean isReady() {
        return ready;
    }
}
