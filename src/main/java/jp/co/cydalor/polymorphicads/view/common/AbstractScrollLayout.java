/*
 * A RelativeLayout base that runs each touch event through a gesture detector whose
 * GestureListenerAdapter calls back into this layout. Taps, scrolls and flings are forwarded to
 * three package-private abstract handlers, and each handler's result is returned to the adapter.
 * Scrolls and flings arrive as an x and a y float. A Scroller made at construction is exposed
 * through getScroller.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;

public abstract class AbstractScrollLayout extends RelativeLayout implements GestureListenerAdapter.GestureCallback {

    // ジェスチャー検出
    private GestureDetectorCompat gestureDetector;

    // スクローラー
    private Scroller scroller;

    public Scroller getScroller() {
        return scroller;
    }

    // コンストラクタ
    public AbstractScrollLayout(Context context) {
        this(context, null);
    }

    // コンストラクタ
    public AbstractScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ジェスチャーの初期化
        setupGestures(context);
    }

    // ジェスチャーの初期化
    private void setupGestures(Context context) {
        gestureDetector = new GestureDetectorCompat(context, new GestureListenerAdapter(this));

        scroller = new Scroller(context);
    }

    // タッチイベントハンドラ
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored; RelativeLayout's result decides whether later events
        // of the gesture reach this view.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTap() {
        return handleSingleTap();
    }

    @Override
    public boolean onScroll(float x, float y) {
        // Here x and y are the detector's scroll distances since the previous scroll event, as the
        // adapter passes them on.
        return handleScroll(x, y);
    }

    @Override
    public boolean onFling(float x, float y) {
        // For a fling, x and y are the detector's velocities in pixels per second.
        return handleFling(x, y);
    }

    /**
     * タップイベントのハンドリング
     */
    abstract boolean handleSingleTap();

    /**
     * スクロールイベントのハンドリング
     * @param speedX X方向
     * @param speedY Y方向
     */
    abstract boolean handleScroll(float speedX, float speedY);

    /**
     * フリックイベントのハンドリング
     * @param speedX X方向
     * @param speedY Y方向
     */
    abstract boolean handleFling(float speedX, float speedY);
}
