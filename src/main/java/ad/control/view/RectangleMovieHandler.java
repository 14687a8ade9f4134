/*
 * Drives a rectangle movie ad layout that holds two alternative players, a native FSMovieView and
 * an FSJavaScriptMovieView, both found by resource name at runtime. showMovieView hides the
 * JavaScript view and starts the native one, while showJavaScriptMovie shows the JavaScript view
 * and loads the ad's banner URL into it. The playback methods look the native view up again on
 * each call. closeMovie and dismissMovie share a closed flag, so dismissMovie reports a close only
 * once and never after closeMovie.
 */
package ad.control.view;

import android.app.Activity;
import android.view.View;

import ad.control.AdEventDispatcher;
import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import app.ad.enums.AdNetwork;
import ad.fullscreen.view.RectangleMovieView;
import ads.panel.AdDownloadTask;
import ads.panel.InfoIconHelper;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.view.common.FSJavaScriptMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

/**
 * このクラスの責務はレクタングル動画広告を表示(動画再生、動画閉じる)することです。<BR>
 *
 */
public class RectangleMovieHandler extends DelayedMessenger {

    public RectangleMovieHandler(MessageCallback callback) {
        super(callback);
    }

	/**
	 * Only hides the native view's preparing cover; there is no null check, so a layout without
	 * that view makes this throw.
	 */
	public void replayMovie(RectangleMovieView adView) {
		Activity activity = adView.getActivity();
		int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
		FSMovieView movieView = (FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId);
    	movieView.hidePreparingCover();
	}

	/**
	 * Hides the JavaScript view before starting the native player with the ad data and ad unit id,
	 * then attaches the info icon to the native view.
	 */
	public void showMovieView(RectangleMovieView adView, AdPopupInfo item) {
		Activity activity = adView.getActivity();
        int id = activity.getResources().getIdentifier("rectangle_java_script_movie_view", "id", activity.getPackageName());
        int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
        adView.getFsAdViewLayout().findViewById(id).setVisibility(View.GONE);
        FSMovieView movieView = (FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId);
        movieView.startAd(item, adView.getAdUnitId());
        InfoIconHelper.updateInfoIcon(movieView, item);
	}
	
	/** JavaScriptの動画ビューを表示して読み込む */
	public void showJavaScriptMovie(RectangleMovieView adView, AdPopupInfo item, AdNetwork network) {
		// Returns quietly when the layout has no JavaScript movie view; otherwise it sets the ad
		// view as callback and passes the mediation network before handing the item's banner URL
		// to loadHtmlData.
		Activity activity = adView.getActivity();
        int id = activity.getResources().getIdentifier("rectangle_java_script_movie_view", "id", activity.getPackageName());
		FSJavaScriptMovieView movieView = (FSJavaScriptMovieView) adView.getFsAdViewLayout().findViewById(id);
		if (movieView == null) {
			return;
		}
        movieView.setCallback(adView);
        movieView.setVisibility(View.VISIBLE);
        movieView.setMediationType(network);

       	movieView.loadHtmlData(item.getBannerUrl());
	}

	/**
	 * Shows the stream as the native view's cover image and reports a show success; playback
	 * itself is not started here.
	 */
	public void playMovieStream(RectangleMovieView adView, FileInputStream stream) {
		Activity activity = adView.getActivity();
		int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
		FSMovieView movieView = (FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId);
		movieView.showCoverImage(stream);
		AdEventDispatcher.sendEvent(adView.getActivity(), AdEventDispatcher.EventType.SUCCESS_SHOW_AD, adView.getAdUnitId());
	}

	public void preloadMovie(RectangleMovieView adView, String mp4Url) {
		// A new download task is made on every call, so calls made while one is running start
		// parallel downloads, unlike PipAdHandler.preload, which reuses a single task.
		AdDownloadTask adDownloadTask = new AdDownloadTask(adView.getActivity(), adView);
		adDownloadTask.execute(mp4Url);
	}

	public void resumeMovie(RectangleMovieView adView) {
		// resumeMovie, pauseMovie and stopMovie each return without effect when the native view is
		// missing; resumeMovie restarts it through startMovie.
		Activity activity = adView.getActivity();
		int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
		FSMovieView movieView = (FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId);
		if (movieView == null) {
			return;
		}
		movieView.startMovie();
	}

   public void pauseMovie(RectangleMovieView adView) {
	   Activity activity = adView.getActivity();
		int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
		FSMovieView movieView = (FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId);
	   if (movieView == null) {
		   return;
	   }
	   movieView.pausePlayback();
    }

   public void stopMovie(RectangleMovieView adView) {
	   Activity activity = adView.getActivity();
		int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
		FSMovieView movieView = (FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId);
		if (movieView == null) {
			return;
		}
	   movieView.resumePlayback();
    }

	/** 動画ビューを閉じたかどうか */
    private boolean closed = false;
    public void closeMovie(RectangleMovieView adView) {
    	// Sets closed first, then hides and stops the native view and reports CLOSE_AD on every
    	// call without checking the flag; a missing view makes it throw after the flag is already
    	// set.
    	closed = true;
		Activity activity = adView.getActivity();
		int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
		adView.getFsAdViewLayout().findViewById(movieViewId).setVisibility(View.GONE);
		((FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId)).stopMovie();
		AdEventDispatcher.sendEvent(adView.getActivity(), AdEventDispatcher.EventType.CLOSE_AD, adView.getAdUnitId());
    }

 	public void dismissMovie(RectangleMovieView adView) {
		// Reports CLOSE_AD at most once: it does nothing if the view is missing or if closeMovie
		// or an earlier dismissMovie has already set closed.
		Activity activity = adView.getActivity();
		int movieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
		FSMovieView movieView = (FSMovieView) adView.getFsAdViewLayout().findViewById(movieViewId);
		if (movieView == null || closed) {
			return;
		}
 		closed = true;
		movieView.stopMovie();
		movieView.setVisibility(View.GONE);
		AdEventDispatcher.sendEvent(activity, AdEventDispatcher.EventType.CLOSE_AD, adView.getAdUnitId());
    }
}
