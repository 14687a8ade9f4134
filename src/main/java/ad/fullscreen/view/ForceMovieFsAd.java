/*
 * Plays a forced full-screen movie ad, either downloaded through the MovieController or shown
 * through mediation networks, and coordinates readiness between the two sources. setAds picks the
 * first ad and posts 607 to download its movie; onCardsLoaded and then onAdsLoaded set up the
 * mediation order, and the download and mediation callbacks decide when READY_PLAY_MOVIE goes out.
 * showCachedAds either posts 600, which locks orientation and shows the movie through 602, or
 * shows the first ready mediation network. Playback callbacks post further codes to the
 * controller, and fragment lifecycle pauses, resumes or tears everything down.
 */
package ad.fullscreen.view;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Message;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ads.ui.AdManager;
import ad.control.AdEventDispatcher;
import ad.control.AdRequestHelper;
import ad.control.view.MovieController;
import ad.display.dialog.ForceMovieFinishDialog;
import app.ad.enums.AdFormat;
import app.ad.enums.AdNetwork;
import app.ad.enums.VideoProgress;
import mediation.adapters.MediationManager;
import app.ad.creative.AdSettings;
import app.ad.popup.AdPopupInfo;
import ads.panel.AdDownloadTask;
import ads.util.PolyLogger;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

public class ForceMovieFsAd extends BaseAdView implements ForceMovieFinishDialog.Callback, AdDownloadTask.DownloadListener, MediationManager.MediationListener, FSMovieView.MovieCallback {
    /**
     * Set once a download finishes either way; streamReady is set only on success, so both false
     * means still downloading and true with false means it failed.
     */
    private boolean movieReady;
    private boolean streamReady;
    private boolean movieLoaded;
    private boolean completed;
    /**
     * Last progress step reported by onPositionUpdate, used so each step is reported once.
     */
    private VideoProgress playState;
    private MovieController adHandler;
    private List<AdSettings> mediationAds = new ArrayList<>();
    private List<AdNetwork> mediationTypes = new ArrayList<>();
    private Map<AdNetwork, Boolean> mediationReady = new HashMap<>();
    /**
     * Set when a source that is not the first choice becomes ready (a lower mediation network, or
     * the download when it is not first), and also after the download signals readiness without
     * mediation.
     */
    private boolean fallbackReady;
    private boolean noAds;
    /**
     * Set when the first mediation network reports no ad before any fallback was ready, so a
     * fallback that gets ready later signals readiness at once.
     */
    private boolean failed;
    private FileInputStream movieStream;
    private boolean hasMediations;
    private AdPopupInfo currentAd;
    /**
     * Index into mediationTypes of the network being tried; message 611 advances it.
     */
    private int adIndex;
    /**
     * onAdReady and onDownloadComplete stop signalling readiness once this is set; onAdFailed and
     * onDownloadFailed do not check it.
     */
    private boolean readyToPlay;
    private String adUnitId;
    private boolean playing;

    public ForceMovieFsAd(Context context, AdFragment adFragment, String adUnitId) {
        super(context, adFragment);
        this.adUnitId = adUnitId;
        adHandler = new MovieController(this);
        this.movieReady = false;
        this.streamReady = false;
        this.movieLoaded = false;
        this.completed = false;
        this.fallbackReady = false;
        this.noAds = false;
        this.failed = false;
        this.hasMediations = false;
        this.readyToPlay = false;
    }

    /**
     * Gets whether the movie ad status is loaded.
     * @return true if the movie ad status is loaded, otherwise false.
     */
    public boolean isMovieLoaded() {
        return movieLoaded;
    }

    /**
     * Gets whether the movie ad can be played.
     * @return true if the movie fragment exists or the current mediation is configured, otherwise false.
     */
    public boolean isMoviePlayable() {
        // Without mediation, playability means the child fragment tagged force_movie_fragment
        // exists; with it, the network at adIndex must be configured in MediationManager.
        if (!hasMediations) {
            return hasMovieFragment();
        }

        return MediationManager.isConfigured(mediationTypes.get(adIndex));
    }

    /**
     * Gets whether we own movie fragment.
     * @return true if we owned a movie fragment, otherwise, false.
     */
    public boolean hasMovieFragment() {
        FragmentManager fragmentManager = getFsAdView().getChildFragmentManager();
        return fragmentManager != null && fragmentManager.findFragmentByTag("force_movie_fragment") != null;
    }

    /**
     * Request to skip the current movie.
     */
    public void requestSkip() {
        if (adHandler == null) {
            return;
        }
        adHandler.sendMessage(608, this);
    }

    /**
     * Gets whether the movie ad can be showed.
     * @return true if the movie ad can be showed, otherwise false.
     */
    public boolean canShowMovie() {
        if (completed) {
            Resources resource = this.getResources();
            int resId = resource.getIdentifier("already_show_reward_movie_for_developer", "string", this.getActivity().getPackageName());
            PolyLogger.logDebugResource(this.getActivity(), resId);
            return false;
        }

        if (!hasMediations) {
            return isMovieLoaded();
        }

        // An empty mediation order switches back to the download path for this and later checks;
        // otherwise only the first network's canShow is asked, not the one at adIndex.
        if (mediationTypes == null || mediationTypes.size() < 1) {
            hasMediations = false;
            return isMovieLoaded();
        }

        return MediationManager.canShow(mediationTypes.get(0));
    }

    @Override
    public void onMovieCompleted() {
        // Completion is reported here with COMPLETE, which onPositionUpdate skips, followed by the
        // money-decision request; 606 then shows the finish screen.
        completed = true;
        adHandler.sendMessage(606, this);
        AdRequestHelper.requestVideoComplete(getContext(), currentAd, VideoProgress.COMPLETE);
        AdRequestHelper.requestMoneyDecision(getContext(), currentAd);
    }

    @Override
    public void onMovieError(MediaPlayer mediaPlayer, int what, int extra ) {
        // No completion follows an error, so the failed movie's screen is closed here.
        setPlaying(false);
        adHandler.sendMessage(609, this);
        adHandler.sendMessage(611, this);
    }

    @Override
    public void onClose() {
        adHandler.sendMessage(609, this);
    }

    @Override
    public void onRepeat() {
        // A completed movie is not shown again (see canShowMovie), so a repeat only closes the end
        // card.
    }

    @Override
    public void onSoundChanged(boolean mute) {
    }

    @Override
    public void onMovieStopped() {
    }

    @Override
    public void onCountdownStopped() {
        adHandler.sendMessage(603, this);
    }

    @Override
    public void onControlsShown() {
        AdRequestHelper.requestImpression(getContext(), getAdUnitId(), currentAd);
    }

    @Override
    public void onControlsHidden() {
        adHandler.sendMessage(601, this);
    }

    @Override
    public void onPositionUpdate(double videoPosition) {
        VideoProgress progress = VideoProgress.fromProgress(videoPosition);
        // Unmapped positions, repeats of the last step and COMPLETE are not reported, so each step
        // is sent once and completion comes only from onMovieCompleted.
        if (progress == null) {
            return;
        }

        if (progress == playState) {
            return;
        }

        if (progress == VideoProgress.COMPLETE) {
            return;
        }

        playState = progress;
        AdRequestHelper.requestVideoComplete(getContext(), currentAd, progress);
    }

    @Override
    public void onSecondsLeft(int secondsLeft) {
    }

    @Override
    public void onAdReady(AdNetwork adType) {
        if (mediationTypes == null || mediationTypes.size() < 1) {
            return;
        }

        if (readyToPlay) {
            return;
        }

        // The first network in order signals readiness directly; a lower network signals it only
        // if the first already failed, and otherwise just becomes the fallback.
        if (mediationTypes.get(0) == adType) {
            PolyLogger.logDebug(this.getActivity(), "mediation " + adType.getName() + " is ready to play the movie.");

            AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
            readyToPlay = true;
        } else {
            if (failed) {
                AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
                readyToPlay = true;
            }

            fallbackReady = true;
        }
    }

    @Override
    public void onAdRequested(AdNetwork adType) {
        // A network that cannot play moves on to the next one through 611 before the error is
        // logged.
        adHandler.sendMessage(611, this);

        PolyLogger.logError(this.getActivity(), "mediation " + adType.getName() + " can not play the movie.");
    }

    @Override
    public void onFragmentStopped(AdFragment adFragment) {
        adHandler.sendMessage(604, this);
    }

    @Override
    public void onDownloadComplete(FileInputStream stream) {
        movieReady = true;
        streamReady = true;
        movieStream = stream;
        movieLoaded = true;

        // With mediation, the download signals readiness when POLYMORPHICADS is first in order or,
        // as for a lower network that gets its ad, when the first network has failed; otherwise it
        // only becomes a fallback.
        if (mediationTypes != null && mediationTypes.size() > 0) {
            if (readyToPlay) {
                return;
            }

            if (mediationTypes.get(0) == AdNetwork.POLYMORPHICADS || failed) {
                AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
                readyToPlay = true;
                return;
            }
        } else {
            if (fallbackReady) {
                return;
            }

            AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
            readyToPlay = true;
        }

        fallbackReady = true;
    }

    @Override
    public void onAdFailed(AdNetwork adType) {
        PolyLogger.logDebug(this.getActivity(), "mediation " + adType.getName() + " is receive no ads.");

        // Only a failure of the first network matters: with a fallback ready, readiness is
        // signalled now; otherwise failed is set so the next ready fallback signals it.
        if (mediationTypes.get(0) == adType) {
            if (fallbackReady) {
                AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
            } else {
                failed = true;
            }
        }
    }

    @Override
    public void onDownloadFailed() {
        // A failed download still counts as finished for the retry loops in 600 to 602, which then
        // stop with streamReady false.
        movieReady = true;
        streamReady = false;

        // Readiness is still signalled when the download's network is first in order and a
        // mediation fallback is ready; any other case reports FAILURE_PREPARE_MOVIE.
        if (mediationTypes != null && mediationTypes.size() > 0 && mediationTypes.get(0) == AdNetwork.POLYMORPHICADS && fallbackReady) {
            AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
        } else {
            AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
        }
    }

    @Override
    public void onFragmentPaused(AdFragment adFragment) {
        MediationManager.pauseAdapters();
    }

    @Override
    public void onFragmentResumed(AdFragment adFragment) {
        adHandler.sendMessage(605, this);
        MediationManager.resumeAdapters();
    }

    @Override
    public void onFragmentDestroyed(AdFragment adFragment) {
        // Dismisses the movie, then 610 cancels the download and the controller; the ad unit is
        // cleared and the mediation adapters are released.
        adHandler.sendMessage(609, this);
        adHandler.sendMessage(610, this);
        AdManager.clear(getAdUnitId());
        MediationManager.release();
    }

    @Override
    public void setAds(List<AdPopupInfo> adInfo) {
        // With no ads, RECEIVE_NO_ADS is sent only without mediation; with mediation
        // FAILURE_PREPARE_MOVIE is sent only if the first network already failed, leaving the
        // outcome to the networks otherwise.
        if (adInfo == null || adInfo.size() < 1) {
            noAds = true;
            if (!hasMediations) {
                AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.RECEIVE_NO_ADS, getAdUnitId());
            } else {
                if (failed) {
                    AdEventDispatcher.sendEvent(getActivity(), AdEventDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
                }
            }
            return;
        }

        // Only the first ad is used; 607 starts downloading the movie at its banner URL.
        currentAd = adInfo.get(0);
        adHandler.sendMessage(607, this);
    }

    @Override
    public void onCardsLoaded(List<AdSettings> cards) {
        // Must run before onAdsLoaded, which does nothing unless this set hasMediations; a null or
        // empty card list turns mediation off.
        if (cards == null || cards.size() < 1) {
            hasMediations = false;
        } else {
            hasMediations = true;
            mediationAds.clear();
            mediationAds.addAll(cards);
        }
    }

    @Override
    protected void onAdsLoaded(List<AdNetwork> types, boolean mediation) {
        if (!hasMediations) {
            return;
        }

        if (types == null || types.size() < 1) {
            hasMediations = false;
        } else {
            // The order is replaced, the index reset to the first network, the adapters
            // initialized with the stored cards, and every network marked not ready.
            mediationTypes.clear();
            mediationTypes.addAll(types);
            adIndex = 0;

            MediationManager.initialize(this, mediationAds);

            mediationReady.clear();
            for (AdNetwork type:types) {
                mediationReady.put(type, false);
            }
        }
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.FORCE_MOVIE;
    }

    @Override
    public int getViewId() {
        Resources resources = getResources();
        return resources.getIdentifier("force_movie_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onMovieReady() {
        // The movie screen's surface is ready: the movie is loaded into it and plays once prepared.
        adHandler.sendMessage(601, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!(msg.obj instanceof ForceMovieFsAd)) {
            return false;
        }

        Resources res = getResources();
        int retryId = res.getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());
        ForceMovieFsAd ad = (ForceMovieFsAd) msg.obj;

        switch (msg.what) {
        case 600:
            // Example: mid-download both flags are false, so 600 is rescheduled after the retry
            // duration and this pass returns false; after a failed download movieReady is true, no
            // retry is made and false is returned.
            if (!movieReady) {
                adHandler.sendMessage(600, res.getInteger(retryId), this);
            }

            if (!streamReady) {
                return false;
            }

            setPlaying(true);
            adHandler.lockOrientation(ad);
            adHandler.sendMessage(602, this);
            return true;
        case 601:
            if (!movieReady) {
                adHandler.sendMessage(601, res.getInteger(retryId), this);
            }

            if (!streamReady) {
                return false;
            }

            adHandler.playMovie(ad, movieStream);
            return true;
        case 602:
            // Screen rotation 0 or 2, like an unfinished download, schedules another 602 after the
            // retry duration; the pass still shows the movie if the stream is ready.
            if (adHandler.getScreenRotation(ad) == 0 || adHandler.getScreenRotation(ad) == 2) {
                adHandler.sendMessage(602, res.getInteger(retryId), this);
            }

            if (!movieReady) {
                adHandler.sendMessage(602, res.getInteger(retryId), this);
            }

            if (!streamReady) {
                return false;
            }

            adHandler.showMovie(ad, currentAd);
            return true;
        case 603:
            adHandler.toggleMute(ad);
            return true;
        case 604:
            adHandler.pauseMovie(ad);
            return true;
        case 605:
            adHandler.resumeMovie(ad);
            return true;
        case 606:
            adHandler.showFinishScreen(ad, currentAd);
            return true;
        case 607:
            adHandler.downloadMovie(ad, currentAd.getBannerUrl());
            return true;
        case 608:
            adHandler.skipMovie(ad);
            return true;
        case 609:
            adHandler.dismissMovie(ad);
            return true;
        case 610:
            adHandler.cancelDownload(ad);
            adHandler.cancel();
            return true;
        case 611:
            // Example with 2 networks: adIndex 0 becomes 1 and showCachedAds tries again; the next
            // 611 makes it 2, which wraps to 0 and stops trying.
            adIndex = adIndex + 1;
            if (adIndex >= mediationTypes.size()) {
                adIndex = 0;
                return true;
            }
            showCachedAds();
            return true;
        default:
            return false;
        }
    }

    @Override
    void setupViews() {
    }

    @Override
    void showCachedAds() {
        if (!canShowMovie()) {
            return;
        }

        if (isMoviePlayable()) {
            return;
        }

        // Without mediation, 600 drives the download path; with it, the first network in order
        // that MediationManager reports ready is shown.
        if (!hasMediations) {
            adHandler.sendMessage(600, this);
            return;
        }

        for (AdNetwork type:this.mediationTypes) {
            if (MediationManager.isReady(type)) {
                MediationManager.showAd(type);
                break;
            }
        }
    }

    @Override
    void showEmptyState() {
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        // The playing flag is mirrored into AdManager.setInitialized on every change.
        AdManager.setInitialized(playing);
        this.playing = playing;
    }
}
