/*
 * A RelativeLayout base that sends each touch event to a gesture detector and turns its tap,
 * scroll and fling reports into three abstract handlers. GestureEventListener is built with this
 * layout as its SwipeListener, so onSingleTap, onScrollDirection and onFlingDirection arrive here
 * and go straight to handleSingleTap, handleScroll and handleFling. The handlers are
 * package-private, so subclasses must live in this package. A Scroller made at construction is
 * exposed through getScroller.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.core.view.GestureDetectorCompat;

import ad.control.GestureEventListener;

/**
 * ジェスチャに対応したレイアウトクラス
 */
public abstract class AbstractGestureLayout extends RelativeLayout implements GestureEventListener.SwipeListener {

    // ジェスチャー検出
    private GestureDetectorCompat gestureDetector;

    // スクローラー
    private Scroller scroller;

    public Scroller getScroller() {
        return scroller;
    }

    // コンストラクタ
    public AbstractGestureLayout(Context context) {
        this(context, null);
    }

    // コンストラクタ
    public AbstractGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ジェスチャーの初期化
        initGestures();
    }

    // ジェスチャーの初期化
    private void initGestures() {
        // Both objects are created in the constructor, so they already exist when the first touch
        // event arrives.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureEventListener(this));

        scroller = new Scroller(getContext());
    }

    // タッチイベントハンドラ
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's own result is ignored and RelativeLayout's result is returned; on Android
        // that result for ACTION_DOWN decides whether the rest of the gesture reaches this view.
        gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTap() {
        // The subclass handler's result goes back to the listener unchanged.
        return handleSingleTap();
    }

    @Override
    public boolean onScrollDirection(int direction, float speed) {
        return handleScroll(direction, speed);
    }

    @Override
    public boolean onFlingDirection(int direction, float speed) {
        return handleFling(direction, speed);
    }

    /**
     * サブクラス側で、タップのハンドリングを行う
     */
    abstract boolean handleSingleTap();

    /**
     * サブクラス側でジェスチャー移動のハンドリングを行う
     */
    abstract boolean handleScroll(int direction, float speed);

    /**
     * サブクラス側でフリックのハンドリングを行う
     */
    abstract boolean handleFling(int direction, float speed);
}
