/*
 * Shows a picture-in-picture ad as a system overlay window and drives a full-screen movie dialog
 * for the same ad. showHeadsUp adds the heads-up view to the WindowManager with layout params
 * sized from dimension resources. positionView then parks the view just past a screen edge and
 * posts HeadsUpSnapRunnable, and touches go to HeadsUpTouchListener, which can call slideView.
 * These classes and HeadsUpSlideRunnable receive this handler, so they can reach its
 * package-private fields such as layoutParams and slideStep. The movie methods find the
 * ForceMovieDialog2 by the tag "pinp_movie_fragment" in the ad view's child fragment manager, so
 * they act only after showMovieFragment has added it and otherwise log an error resource.
 * lockOrientation stores the requested orientation that restoreOrientation, finishMovie and a
 * failed showMovieFragment put back.
 */
package ad.control.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;

import ads.ui.AdManager;
import ads.ui.ResourceIds;
import ad.control.AdEventDispatcher;
import ad.control.AdRequestHelper;
import ad.control.DelayedMessenger;
import app.ad.popup.AdPopupInfo;
import ad.display.dialog.ForceMovieDialog2;
import ad.display.dialog.ForceMovieFinishDialog2;
import ad.fullscreen.view.AdView;
import ads.panel.AdDownloadTask;
import ads.panel.AdEnvironment;
import ads.panel.InfoIconHelper;
import ads.util.PolyLogger;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;
import jp.co.cydalor.polymorphicads.view.common.FSPinPMovieView;

/**
 * このクラスの責務は広告のPIP(HeadsUpView)を表示及びハンドリングすることです。<BR>
 */
public class PipAdHandler extends DelayedMessenger {
    /**
     * Completion callback with a single method; the instance given to setListener is kept in a
     * static field.
     */
    public interface PipListener {
        void onFinished();
    }

    /** PIPのリスナー */
    static PipAdHandler.PipListener listener;

    public PipAdHandler(MessageCallback callback) {
        super(callback);
    }

    /**
     * The field written here is static, so one listener is shared by every PipAdHandler and the
     * last call on any instance replaces it.
     */
    public void setListener(PipAdHandler.PipListener l) {
        listener = l;
    }

    /** 画面の向きを固定する前の設定値 */
    private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * ダウンロードタスク
     */
    private AdDownloadTask loader;

    /** 広告がすでにシステムにビューが追加されたかどうかを判定する為のフラグ */
    private boolean attached = false;

    boolean movable = false;

    int offsetX = 0;
    int offsetY = 0;
    /**
     * Reset to 0 by positionView just before it posts the snap runnable.
     */
    int slideStep = 0;

    boolean handled = false;
    boolean touching = false;
    /**
     * Set to true by showMovieFragment once no dialog is found under its tag; while true,
     * updateOverlayPosition leaves the overlay where it is.
     */
    boolean movieShown = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the handler must be built on a thread that has one; the snap and slide runnables run on that
     * thread.
     */
    Handler handler2 = new Handler();

    /** オーバーレイ表示用 */
    Point size;
    /**
     * Created by showHeadsUp through createLayoutParams and then changed in place, each change
     * pushed with updateViewLayout; the bounds in updateOverlayPosition and positionView treat x
     * and y as offsets from the screen centre.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Set by showHeadsUp once its checks pass; the other methods use a non-null value as the sign
     * that the overlay was set up, and removeOverlay does not reset it.
     */
    WindowManager windowManager;

    // 初期化処理が終わっているかどうかの判定する為のフラグ (初回だけWindowを追加する操作を実行する)
    private boolean initiated;
    
    /**
     * Swaps the overlay's x and y, then clamps only x so the window stays horizontally inside the
     * screen; y is not clamped. When x and y have opposite signs both are negated first, so (x, y)
     * becomes (-y, -x); otherwise it becomes (y, x), and a zero in either keeps the plain swap.
     * Example: x=300, y=-500 gives x=500, y=-300, and on a 1080-wide screen with a 400-wide window
     * x is then clamped to 540-200=340.
     */
    public void updateOverlayPosition(AdView adView) {
        if (movieShown) {
            return;
        }
        if (windowManager == null) {
            return;
        }
        FSPInPHeadsUpView headsUpView = adView.getHeadsUpView();
        if (headsUpView == null) {
            return;
        }
        int savedX = layoutParams.x;
        int savedY = layoutParams.y;
        // x と y を入れ替え、画面内に収める
        if (savedX < 0 && savedY > 0 || savedX > 0 && savedY < 0) {
            savedX *= -1;
            savedY *= -1;
        }

        layoutParams.x = savedY;
        layoutParams.y = savedX;
        if (layoutParams.x < -(getScreenSize().x / 2) + layoutParams.width / 2) {
            layoutParams.x = -(getScreenSize().x / 2) + layoutParams.width / 2;
        }
        if (layoutParams.x > getScreenSize().x / 2 - layoutParams.width / 2) {
            layoutParams.x = getScreenSize().x / 2 - layoutParams.width / 2;
        }
        windowManager.updateViewLayout(headsUpView, layoutParams);
    }

    /** 全画面動画フラグメントを表示する */
    public void showMovieFragment(AdView adView, AdPopupInfo item) {
        // The tag lookup keeps a second dialog from being added while one is already present; that
        // case returns without sending any event.
        ForceMovieDialog2 movieFragment = (ForceMovieDialog2) getChildFragmentManager(adView).findFragmentByTag("pinp_movie_fragment");
        if (movieFragment != null) {
            return;
        }
        movieShown = true;
        // 全画面動画ダイアログを構築
        movieFragment = ForceMovieDialog2.newInstance(adView, item);

        // 全画面動画ダイアログ表示
        try {
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state; an IllegalStateException still thrown here is logged and reported as a
            // failed show.
            getChildFragmentManager(adView).beginTransaction().add(movieFragment, "pinp_movie_fragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PolyLogger.logError(adView.getContext(), e.getMessage());
            // (強制)全画面動画の広告再生表示に失敗しました。
            AdEventDispatcher.sendEvent(adView.getContext(), AdEventDispatcher.EventType.FAILURE_SHOW_AD, adView .getAdUnitId());
            // 回転処理を戻す
            Activity activity = adView.getActivity();
            // originalOrientation holds a real saved value only if lockOrientation ran earlier;
            // otherwise this sets SCREEN_ORIENTATION_UNSPECIFIED.
            activity.setRequestedOrientation(originalOrientation);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }

        // 全画面動画ダイアログ表示成功ログ
        AdEventDispatcher.sendEvent(adView.getContext(), AdEventDispatcher.EventType.SUCCESS_SHOW_AD, adView .getAdUnitId());
    }

    /**
     * 全画面動画フラグメントでストリームの動画を読み込む
     * @param stream  再生する動画のストリーム
     */
    public void playMovie(AdView adView, FileInputStream stream) {
        // Needs both the dialog from showMovieFragment and its movie view; if either is missing,
        // the string resource named error_fragment_is_not_found is looked up by name at runtime
        // and logged, and the stream is not touched.
        ForceMovieDialog2 movieFragment = (ForceMovieDialog2) getChildFragmentManager(adView).findFragmentByTag("pinp_movie_fragment");
        if (movieFragment == null || movieFragment.getMovieView() == null) {
            Activity activity = adView.getActivity();
            PolyLogger.logErrorResource(activity, activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName()));
            return;
        }
        movieFragment.getMovieView().setVisibility(View.VISIBLE);
        movieFragment.getMovieView().loadMovie(stream, adView.getAdUnitId());
        movieFragment.getMovieView().setShouldHandleKeyEvent(false);
        movieFragment.getMovieView().setPlayFullMovie(true);
    }

    /**
     * PIPの動画を読み込み、infoアイコンを表示する
     * @param adView          広告ビュー
     * @param stream          ストリームオブジェクト
     * @param item                 広告データ
     */
    public void displayMovie(AdView adView, FileInputStream stream, AdPopupInfo item) {
        // Works on the PIP movie view inside the ad view, not on the full-screen dialog: it
        // prepares that player from the stream, then refreshes the info icon on the heads-up view
        // with the ad data.
        @SuppressWarnings("unused")
        Activity activity = adView.getActivity();
        // 動画の準備を行う
        adView.getMovieView().preparePlayer(stream, adView.getAdUnitId());

        // infoアイコンを表示する
        InfoIconHelper.updateInfoIcon(adView.getHeadsUpView(), item);
    }

    public void preload(AdView adView, final String url) {
        // The download task is created on the first call, bound to that call's ad view, and reused
        // afterwards, so later calls with another ad view still use the first one's task. A call
        // made while the previous download has not finished is dropped, not queued, so its URL is
        // lost.
        if (loader == null) {
            loader = new AdDownloadTask(adView.getActivity(), adView);
        }
        // 前回の処理が終了していない場合はロードしない
        if (!loader.isFinished()) {
            return;
        }
        loader.execute(url);
    }

    /**
     * PIPのビューをオーバーレイとして画面に追加する
     */
    public void showHeadsUp(AdView adView, String adUnitId, AdPopupInfo item) {
        // Runs at most once per handler. initiated is set only after the permission, heads-up view
        // and window manager checks pass, so a call rejected by one of those can be retried later.
        // A call that gets past them blocks every later one, even after removeOverlay.
        Context context = adView.getContext();
        if (initiated) {
            return;
        }
        // Without the overlay permission, addView with the overlay type cannot succeed. The event
        // is reported and nothing is added.
        if (!AdEnvironment.hasOverlayPermission(adView.getActivity())) {
            AdEventDispatcher.sendEvent(adView.getActivity(), AdEventDispatcher.EventType.NOT_USE_OVERLAY, adUnitId);
            return;
        }

        FSPInPHeadsUpView headsUpView = adView.getHeadsUpView();
        if (headsUpView == null) {
            return;
        }
        if (windowManager != null) {
            return;
        }
        initiated = true;
        windowManager = (WindowManager) adView.getActivity().getSystemService(Context.WINDOW_SERVICE);
        // すでにビューが追加されている場合は表示失敗とする
        if (attached) {
            AdEventDispatcher.sendEvent(adView.getActivity(), AdEventDispatcher.EventType.FAILURE_SHOW_AD, adUnitId);
            return;
        }
        attached = true;

        // getDimension returns pixels for the current density as a float, and the cast truncates
        // it; for example 150.6 becomes 150.
        size = new Point();
        size.x = (int) adView.getActivity().getResources().getDimension(ResourceIds.pinp_view_width);
        size.y = (int) adView.getActivity().getResources().getDimension(ResourceIds.pinp_view_height);
        layoutParams = createLayoutParams(size.x, size.y);
        // The view is added before the success event and the impression request, so if addView
        // throws, the exception propagates and neither is sent.
        windowManager.addView(headsUpView, layoutParams);

        AdEventDispatcher.sendEvent(adView.getActivity(), AdEventDispatcher.EventType.SUCCESS_SHOW_AD, adUnitId);

        AdRequestHelper.requestImpression(context, adUnitId, item);

        // Positioning must follow addView because positionView moves the view with
        // updateViewLayout, which works only on a view already added to the window manager.
        positionView(headsUpView);

        // タッチリスナーを設定
        headsUpView.setOnTouchListener(new HeadsUpTouchListener(this, headsUpView, adView));

    }
    
    /**
     * The movie dialog is looked up, added and dismissed only through this child manager;
     * finishMovie adds its finish dialog through the activity's manager from getFragmentManager
     * instead.
     */
    private FragmentManager getChildFragmentManager(AdView adView) {
        return adView.getFsAdView().getChildFragmentManager();
    }

    private FragmentManager getFragmentManager(AdView adView) {
        return adView.getActivity().getFragmentManager();
    }

    /**
     * Builds a translucent w by h overlay that never takes focus. FLAG_NOT_TOUCH_MODAL lets
     * touches outside it reach the windows below, while FLAG_WATCH_OUTSIDE_TOUCH still tells it
     * about them. FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen, which positionView
     * relies on when it starts the view off screen.
     */
    private WindowManager.LayoutParams createLayoutParams(int w, int h) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Android 8 and later refuse the system alert type to apps; theirs is the overlay type.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.dimAmount = 0.2f;
        return layoutParams;
    }

    /**
     * Places the window just outside the left or right screen edge on the side of the configured
     * corner, at its top or bottom. It then posts HeadsUpSnapRunnable with endX, the x at which
     * the window sits flush inside that edge; a null position falls back to RIGHTBOTTOM. Example
     * with a 1080x1920 screen and a 400x300 window at RIGHTBOTTOM: endX=540-200=340 and start
     * x=540+200=740, which puts the window fully off screen to the right.
     */
    private void positionView(FSPInPHeadsUpView view) {
        if (view == null) {
            return;
        }
        if (windowManager == null) {
            return;
        }

        AdManager.AdPosition pipPosition = AdManager.getPosition();
        if (pipPosition == null) {
            pipPosition = AdManager.AdPosition.RIGHTBOTTOM;
        }
        Point size = getScreenSize();
        int endX = pipPosition == AdManager.AdPosition.RIGHTTOP || pipPosition == AdManager.AdPosition.RIGHTBOTTOM ? size.x / 2 - layoutParams.width / 2
                : -(size.x / 2) + layoutParams.width / 2;
        layoutParams.x = size.x / 2 + layoutParams.width / 2;
        layoutParams.y = size.y / 2 - layoutParams.height;
        layoutParams.x = pipPosition == AdManager.AdPosition.RIGHTTOP || pipPosition == AdManager.AdPosition.RIGHTBOTTOM ? size.x / 2 + layoutParams.width / 2
                : -(size.x / 2) - layoutParams.width / 2;
        // Top and bottom subtract the full window height, not half of it, so the window sits half
        // its height away from the edge; in the example y=960-300=660, putting its bottom edge at
        // 810, 150 above the screen bottom at 960.
        layoutParams.y = pipPosition == AdManager.AdPosition.LEFTTOP || pipPosition == AdManager.AdPosition.RIGHTTOP ? -(size.y / 2) + layoutParams.height
                : size.y / 2 - layoutParams.height;
        windowManager.updateViewLayout(view, layoutParams);
        slideStep = 0;
        // The 1 ms delay makes the snap start on a later pass of handler2's looper, after the
        // updateViewLayout above.
        handler2.postDelayed(new HeadsUpSnapRunnable(this, pipPosition, view, endX), 1);
    }

    /**
     * Direction 0 gives speed (-20, 0), 1 gives (20, 0), 2 gives (0, -20) and 3 gives (0, 20),
     * that is left, right, up and down in centre-based coordinates; any other value leaves speed
     * at (0, 0). The runnable receives the current position as now and a fresh (0, 0) point as
     * top.
     */
    void slideView(FSPInPHeadsUpView view, AdView adView, int direction) {
        if (view == null) {
            return;
        }
        if (adView == null) {
            return;
        }
        if (windowManager == null) {
            return;
        }
        Point speed = new Point();
        if (direction == 0) {
            speed.x = -20;
        }
        if (direction == 1) {
            speed.x = 20;
        }
        if (direction == 2) {
            speed.y = -20;
        }
        if (direction == 3) {
            speed.y = 20;
        }
        Point top = new Point();
        Point now = new Point(layoutParams.x, layoutParams.y);
        handler2.postDelayed(new HeadsUpSlideRunnable(this, view, top, speed, now, adView), 1);
    }

    /**
     * Returns (0, 0) until showHeadsUp has set windowManager; positionView and
     * updateOverlayPosition call it only after their own windowManager check.
     */
    final Point getScreenSize() {
        Point size = new Point();
        if (windowManager == null) {
            return size;
        }
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Starts the full-screen dialog's movie from the PIP view's current position when a PIP movie
     * view exists and shouldFromBginng is false; otherwise it starts from the beginning.
     */
    public void setPaused(AdView adView, boolean shouldFromBginng) {
        ForceMovieDialog2 movieFragment = (ForceMovieDialog2) getChildFragmentManager(adView).findFragmentByTag("pinp_movie_fragment");
        if (movieFragment == null || movieFragment.getMovieView() == null) {
            Activity activity = adView.getActivity();
            PolyLogger.logErrorResource(activity, activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName()));
            return;
        }

        FSPinPMovieView pipMovie = adView.getMovieView();
        if (pipMovie != null && !shouldFromBginng) {
            movieFragment.getMovieView().startFrom(pipMovie.getMoviePosition());
        } else {
            movieFragment.getMovieView().startMovie();
        }
     }

    /**
     * ROTATION_270 maps to reverse landscape, and every other rotation, including portrait
     * ROTATION_0, maps to normal landscape. The saved value is overwritten on each call, so
     * calling this twice without restoring in between saves the locked orientation and loses the
     * earlier one.
     */
    public void lockOrientation(AdView adView) {
        // 現在の回転に合わせて横向きに固定する
        Activity activity = adView.getActivity();
        originalOrientation = activity.getRequestedOrientation();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        activity.setRequestedOrientation(wm.getDefaultDisplay().getRotation() == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Restores the orientation saved by lockOrientation. */
    public void restoreOrientation(AdView adView) {
        // Before any lockOrientation call this sets SCREEN_ORIENTATION_UNSPECIFIED.
        adView.getActivity().setRequestedOrientation(originalOrientation);
    }

    /**
     * 動画再生後の終了画面を表示する。
     * @param adView
     * @param item
     */
    public void finishMovie(AdView adView, AdPopupInfo item) {
        // The finish dialog goes to the activity's fragment manager, not the child manager that
        // holds the movie dialog, and no tag check stops a second copy. A failed add is only
        // logged; the movie dialog is dismissed, the orientation restored and the ad view marked
        // as not playing in every case.
        final ForceMovieFinishDialog2 finishMovieFragment = ForceMovieFinishDialog2.newInstance(adView, item);
        finishMovieFragment.setCallback(adView);
        try {
            getFragmentManager(adView).beginTransaction().add(finishMovieFragment, "pinp_movie_finish_fragment").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            PolyLogger.logError(adView.getContext(), e.getMessage());
        }

        // 動画ダイアログを閉じて画面の向きを戻す
        dismissMovieFragment(adView);
        adView.getActivity().setRequestedOrientation(originalOrientation);
        adView.setPlaying(false);
    }

    /**
     * Hands the stream to the PIP movie view's preparing cover; without a PIP movie view the call
     * returns and the stream is not used.
     */
    public void setMovieSource(AdView adView, FileInputStream stream) {
        FSPinPMovieView pipMovie = adView.getMovieView();
        if (pipMovie == null) {
            return;
        }
        pipMovie.showPreparingCover(stream);
    }

    /** 画面の回転を返す */
	public int getRotation(AdView adView) {
        // The result is one of the Surface.ROTATION_* constants, read through the activity's
        // window manager rather than the overlay's, so it works before showHeadsUp.
        WindowManager wm = (WindowManager) adView.getActivity().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    public void dismissMovieFragment(AdView adView) {
        // Unlike the playback methods, this needs only the dialog, not its movie view.
        ForceMovieDialog2 movieFragment = (ForceMovieDialog2) getChildFragmentManager(adView).findFragmentByTag("pinp_movie_fragment");
        if (movieFragment == null) {
            Activity activity = adView.getActivity();
            PolyLogger.logErrorResource(activity, activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName()));
            return;
        }
        movieFragment.dismiss();
    }

    public void stopMovie(AdView adView) {
        // stopMovie, resumeMovie and pauseMovie use the same guard as playMovie and act only on
        // the full-screen dialog's movie view, never on the PIP view.
        ForceMovieDialog2 movieFragment = (ForceMovieDialog2) getChildFragmentManager(adView).findFragmentByTag("pinp_movie_fragment");
        if (movieFragment == null || movieFragment.getMovieView() == null) {
            Activity activity = adView.getActivity();
            PolyLogger.logErrorResource(activity, activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName()));
            return;
        }
        movieFragment.getMovieView().stopMovie();
    }

    public void resumeMovie(AdView adView) {
        ForceMovieDialog2 movieFragment = (ForceMovieDialog2) getChildFragmentManager(adView).findFragmentByTag("pinp_movie_fragment");
        if (movieFragment == null || movieFragment.getMovieView() == null) {
            Activity activity = adView.getActivity();
            PolyLogger.logErrorResource(activity, activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName()));
            return;
        }
        movieFragment.getMovieView().resumePlayback();
    }

    public void pauseMovie(AdView adView) {
        ForceMovieDialog2 movieFragment = (ForceMovieDialog2) getChildFragmentManager(adView).findFragmentByTag("pinp_movie_fragment");
        if (movieFragment == null || movieFragment.getMovieView() == null) {
            Activity activity = adView.getActivity();
            PolyLogger.logErrorResource(activity, activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName()));
            return;
        }
        movieFragment.getMovieView().pausePlayback();
     }

    public void pauseMovieView(AdView adView) {
        // This and the other ...MovieView methods below act on the PIP movie view inside the ad
        // view, and each returns without effect when the ad view has none; this one hides that
        // view's preparing container.
        final FSPinPMovieView view = adView.getMovieView();
        if (view == null) {
            return;
        }
        view.hidePreparingContainer();
    }

    public void resumeMovieView(AdView adView) {
        final FSPinPMovieView view = adView.getMovieView();
        if (view == null) {
            return;
        }
        view.resume();
    }

    public void stopMovieView(AdView adView) {
        final FSPinPMovieView view = adView.getMovieView();
        if (view == null) {
            return;
        }
        view.stop();
    }

    /**
     * PIPの動画を操作し、表示成功ログを送信する
     * @param adView
     */
    public void restartMovieView(AdView adView) {
        // Sends a show-success event every time it runs after pausing the PIP view; nothing here
        // stops repeated calls from sending repeated events.
        final FSPinPMovieView view = adView.getMovieView();
        if (view == null) {
            return;
        }
        view.pause();
        AdEventDispatcher.sendEvent(adView.getActivity(), AdEventDispatcher.EventType.SUCCESS_SHOW_AD, adView.getAdUnitId());
    }

    /** PIPの動画を閉じたかどうか */
    private boolean closed = false;

    public void closeOverlay(AdView adView) {
        // Hides the PIP movie view, calls replay on it and reports CLOSE_AD on every call, and the
        // heads-up window stays attached until removeOverlay. Because closeOverlayIfOpen shares
        // the closed flag, it sends nothing after this has run.
        FSPinPMovieView view = adView.getMovieView();
        if (view == null) {
            return;
        }
        closed = true;
        view.setVisibility(View.GONE);
        view.replay();
        AdEventDispatcher.sendEvent(adView.getActivity(), AdEventDispatcher.EventType.CLOSE_AD, adView.getAdUnitId());
    }

    /** まだ閉じていない場合のみ閉じる */
    public void closeOverlayIfOpen(AdView adView) {
        // Same steps as closeOverlay, but the closed flag lets the close event go out at most
        // once. With no PIP movie view the flag stays unset, so a later call can still close it.
        Activity activity = adView.getActivity();
        FSPinPMovieView view = adView.getMovieView();
        if (view == null) {
            return;
        }
        if (closed) {
            return;
        }
        closed = true;
        view.setVisibility(View.GONE);
        view.replay();
        AdEventDispatcher.sendEvent(activity, AdEventDispatcher.EventType.CLOSE_AD, adView.getAdUnitId());
    }

    /** オーバーレイからPIPのビューを取り除く */
    public void removeOverlay(AdView adView) {
        // attached is cleared even when there is no heads-up view or removeView throws. Any
        // exception, such as the one for a view that is not currently added, is ignored.
        // windowManager is not reset, and showHeadsUp's initiated flag keeps it from adding the
        // view again.
        if (adView == null) {
            return;
        }
        if (windowManager == null) {
            return;
        }
        FSPInPHeadsUpView view = adView.getHeadsUpView();
        if (view == null) {
            attached = false;
            return;
        }
        try {
            attached = false;
            windowManager.removeView(view);
        } catch (Exception e) {

        }
    }
}
