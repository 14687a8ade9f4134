/*
 * Drives a forced movie ad through a dialog fragment tagged "force_movie_fragment" in the ad
 * view's child fragment manager. lockOrientation saves the requested orientation and switches to
 * landscape. showMovie adds the dialog and reports the show, and downloadMovie fetches the movie
 * through one reused task. The play, pause, resume, skip and mute calls look up the dialog and act
 * on its movie view. showFinishScreen adds a finish dialog to the activity's fragment manager,
 * dismisses the movie dialog and restores the saved orientation.
 */
package ad.control.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import ad.control.AdEventDispatcher;
import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.display.dialog.ForceMovieDialog;
import ad.display.dialog.ForceMovieFinishDialog;
import ad.fullscreen.view.ForceMovieFsAd;
import ads.panel.AdDownloadTask;
import ads.util.PolyLogger;

import java.io.FileInputStream;

public class MovieController extends DelayedMessenger {
    private AdDownloadTask downloadTask;
    /**
     * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so restoring it before
     * lockOrientation has run hands the orientation back to the system.
     */
    private int originalOrientation = -1; /* Requested orientation saved before locking to landscape */

    public MovieController(MessageCallback callback) {
        super(callback);
    }

    public void showMovie(ForceMovieFsAd movieFsAd, AdPopupInfo adInfo) {
        // The dialog is found by its fixed tag in the ad view's child fragment manager, and the
        // other movie methods look it up the same way.
        ForceMovieDialog dialogFragment = (ForceMovieDialog)getChildFragmentManager(movieFsAd).findFragmentByTag("force_movie_fragment");

        // An existing dialog means the movie is already shown, so no second dialog is added and no
        // event is sent.
        if (dialogFragment != null) {
            return;
        }

        dialogFragment = ForceMovieDialog.newInstance(movieFsAd, adInfo);
        try {
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            getChildFragmentManager(movieFsAd).beginTransaction().add(dialogFragment, "force_movie_fragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PolyLogger.logError(movieFsAd.getContext(), e.getMessage());
            AdEventDispatcher.sendEvent(movieFsAd.getContext(), AdEventDispatcher.EventType.FAILURE_SHOW_AD, movieFsAd.getAdUnitId());
            // Restores the saved orientation and clears the fullscreen window flag, so a failed
            // show does not leave the screen locked.
            movieFsAd.getActivity().setRequestedOrientation(originalOrientation);
            movieFsAd.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }

        // Reached only when the add does not throw, so a failed add sends FAILURE_SHOW_AD
        // alone.
        AdEventDispatcher.sendEvent(movieFsAd.getContext(), AdEventDispatcher.EventType.SUCCESS_SHOW_AD, movieFsAd.getAdUnitId());
    }

    public void playMovie(ForceMovieFsAd movieFsAd, FileInputStream fileStream) {
        ForceMovieDialog dialogFragment = (ForceMovieDialog)getChildFragmentManager(movieFsAd).findFragmentByTag("force_movie_fragment");

        // This and the other playback controls act only when both the dialog and its movie view
        // exist. Otherwise they log the same not-found error.
        if (dialogFragment != null && dialogFragment.getMovieView() != null) {
            dialogFragment.getMovieView().setVisibility(View.VISIBLE);
            dialogFragment.getMovieView().play(fileStream, movieFsAd.getAdUnitId());
        } else {
            Activity act = movieFsAd.getActivity();
            PolyLogger.logErrorResource(act, act.getResources().getIdentifier("error_fragment_is_not_found", "string", act.getPackageName()));
        }
    }

    public void downloadMovie(ForceMovieFsAd movieFsAd, String url) {
        // The task is built on the first call, with that call's activity and ad, and reused on
        // later calls.
        if (downloadTask == null) {
            downloadTask = new AdDownloadTask(movieFsAd.getActivity(), movieFsAd);
        }

        // A task that does not report finished ignores the call, so a download in progress is not
        // started twice.
        if (!downloadTask.isFinished()) {
            return;
        }

        downloadTask.execute(url);
    }

    public void resumeMovie(ForceMovieFsAd movieFsAd) {
        ForceMovieDialog dialogFragment = (ForceMovieDialog)getChildFragmentManager(movieFsAd).findFragmentByTag("force_movie_fragment");

        if (dialogFragment != null && dialogFragment.getMovieView() != null) {
            dialogFragment.getMovieView().resumePlayback();
        } else {
            Activity act = movieFsAd.getActivity();
            PolyLogger.logErrorResource(act, act.getResources().getIdentifier("error_fragment_is_not_found", "string", act.getPackageName()));
        }
    }

    public void showFinishScreen(ForceMovieFsAd movieFsAd, AdPopupInfo adInfo) {
        ForceMovieFinishDialog dialogFragment = ForceMovieFinishDialog.newInstance(movieFsAd, adInfo);
        dialogFragment.setCallback(movieFsAd);

        try {
            // The finish dialog goes into the activity's fragment manager, not the ad view's child
            // one, so it sits outside the manager that dismissMovie searches.
            getActivityFragmentManager(movieFsAd).beginTransaction().add(dialogFragment, "force_movie_finish_fragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PolyLogger.logError(movieFsAd.getContext(), e.getMessage());
        }

        // These steps run even when the add failed, so dismissal is still tried, the orientation
        // is restored and playing is cleared.
        dismissMovie(movieFsAd);
        movieFsAd.getActivity().setRequestedOrientation(originalOrientation);
        movieFsAd.setPlaying(false);
    }

    public void pauseMovie(ForceMovieFsAd movieFsAd) {
        ForceMovieDialog dialogFragment = (ForceMovieDialog)getChildFragmentManager(movieFsAd).findFragmentByTag("force_movie_fragment");

        if (dialogFragment != null && dialogFragment.getMovieView() != null) {
            dialogFragment.getMovieView().pausePlayback();
        } else {
            Activity act = movieFsAd.getActivity();
            PolyLogger.logErrorResource(act, act.getResources().getIdentifier("error_fragment_is_not_found", "string", act.getPackageName()));
        }
    }

    public void skipMovie(ForceMovieFsAd movieFsAd) {
        ForceMovieDialog dialogFragment = (ForceMovieDialog)getChildFragmentManager(movieFsAd).findFragmentByTag("force_movie_fragment");

        if (dialogFragment != null && dialogFragment.getMovieView() != null) {
            dialogFragment.getMovieView().stopMovie();
        } else {
            Activity act = movieFsAd.getActivity();
            PolyLogger.logErrorResource(act, act.getResources().getIdentifier("error_fragment_is_not_found", "string", act.getPackageName()));
        }
    }

    public void cancelDownload(ForceMovieFsAd fsAd) {
        // There is nothing to cancel before the first downloadMovie.
        if (downloadTask == null) return;
        downloadTask.cancel(true);

        Activity act = fsAd.getActivity();
        PolyLogger.logInfoResource(act, act.getResources().getIdentifier("cancel_download_data", "string", act.getPackageName()));
    }

    public void dismissMovie(ForceMovieFsAd movieFsAd) {
        ForceMovieDialog dialogFragment = (ForceMovieDialog)getChildFragmentManager(movieFsAd).findFragmentByTag("force_movie_fragment");
        // Unlike the playback controls, dismissal needs only the dialog, not its movie view.
        if (dialogFragment == null) {
            Activity act = movieFsAd.getActivity();
            PolyLogger.logErrorResource(act, act.getResources().getIdentifier("error_fragment_is_not_found", "string", act.getPackageName()));
            return;
        }

        dialogFragment.dismiss();
    }

    public void toggleMute(ForceMovieFsAd movieFsAd) {
        ForceMovieDialog dialogFragment = (ForceMovieDialog)getChildFragmentManager(movieFsAd).findFragmentByTag("force_movie_fragment");

        if (dialogFragment != null && dialogFragment.getMovieView() != null) {
            dialogFragment.getMovieView().toggleMute();
        } else {
            Activity act = movieFsAd.getActivity();
            PolyLogger.logErrorResource(act, act.getResources().getIdentifier("error_fragment_is_not_found", "string", act.getPackageName()));
        }
    }

    public void lockOrientation(ForceMovieFsAd movieFsAd) {
        Activity act = movieFsAd.getActivity();

        // The orientation saved here is restored by showFinishScreen or by a failed showMovie.
        originalOrientation = act.getRequestedOrientation();

        WindowManager windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        int deviceRotation = windowManager.getDefaultDisplay().getRotation();
        // ROTATION_270 gets reverse landscape, while 0, 90 and 180 all get normal landscape.
        // Example: a device held at 90 degrees is requested as SCREEN_ORIENTATION_LANDSCAPE.
        if (deviceRotation == Surface.ROTATION_270) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public int getScreenRotation(ForceMovieFsAd movieFsAd) {
        Activity act = movieFsAd.getActivity();
        WindowManager windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        // Returns one of the Surface.ROTATION_ constants, 0 through 3.
        return windowManager.getDefaultDisplay().getRotation();
    }

    private FragmentManager getChildFragmentManager(ForceMovieFsAd movieFsAd) {
        return movieFsAd.getFsAdView().getChildFragmentManager();
    }

    private FragmentManager getActivityFragmentManager(ForceMovieFsAd movieFsAd) {
        return movieFsAd.getActivity().getFragmentManager();
    }
}
