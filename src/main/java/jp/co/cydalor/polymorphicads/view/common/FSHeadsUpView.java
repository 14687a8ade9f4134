/*
 * Shows an ad as a heads-up card. On attach it slides into place; it fades as it is dragged
 * sideways and leaves through a side fling, a downward fling, a tap or a timer. Every move is a
 * scroll started on the inherited Scroller, which computeScroll applies each frame with scrollTo.
 * onScrollChanged turns the horizontal offset into alphaRatio, and settle uses that value after
 * the finger lifts to choose between snapping back and flying off. Timed steps are queued on
 * DelayedMessenger and come back through handleMessage. The dismissing flag blocks drags and
 * settles until HEADS_UP_DISMISSED clears it and notifies DismissCallback. A tap and a detach use
 * ad and parentView, so both must be set first.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Scroller;

import ad.control.AdEventDispatcher;
import ad.control.DelayedMessenger;
import ad.fullscreen.view.BaseAdView;
import app.ad.popup.AdPopupInfo;
import ads.panel.UrlLauncher;

public class FSHeadsUpView extends AbstractGestureLayout implements DelayedMessenger.MessageCallback {

    /**
     * Message codes for DelayedMessenger; handleMessage dispatches all four.
     */
    private final static int HEADS_UP_SHOW_IN = 4000;
    private final static int HEADS_UP_AUTO_DISMISS = 4001;
    private final static int HEADS_UP_RETURN_CENTER = 4002;
    private final static int HEADS_UP_DISMISSED = 4003;

    private Point viewSize = new Point();

    /**
     * This is refreshed on every measure; dismissToSide uses its width as the right-hand exit
     * position.
     */
    private Point displaySize;
    /**
     * Holds half the view width plus half the horizontal scroll offset, so it moves with the
     * card's center as onScrollChanged adjusts it.
     */
    private int halfViewWidth;
    private int halfDisplayWidth;

    /**
     * The value is in seconds; slideIn multiplies it by 1000, so the default 6 schedules
     * auto-dismiss after 6000 ms.
     */
    private int displayTime = 6;

    private AdPopupInfo ad;
    private BaseAdView parentView;

    /**
     * Equals 1 when the card is centered and drops toward 0 or below as it slides sideways; settle
     * compares it with 0.5.
     */
    private float alphaRatio;

    private DelayedMessenger handler = new DelayedMessenger(this);
    private boolean dismissing = false;
    private DismissCallback callback;

    public interface DismissCallback {
        public void onDismissed();
    }

    public FSHeadsUpView(Context context) {
        this(context, null);
    }

    public FSHeadsUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** ビューのサイズを変更 */
    private void updateSize(int width, int height) {
        viewSize.x = width;
        viewSize.y = height;

        halfViewWidth = viewSize.x / 2 + getScrollX() / 2;

        displaySize = getDisplaySize();
        halfDisplayWidth = displaySize.x / 2;
    }

    private void settle() {
        // While an exit animation runs, the scheduled settle is ignored so it cannot pull the card
        // back.
        if (dismissing) {
            return;
        }

        if (alphaRatio < 0.5f) {
            dismissToSide();
        } else {
            returnToCenter();
        }

        postInvalidate();
    }

    /** 元の位置に戻る */
    private void returnToCenter() {
        if (dismissing) {
            return;
        }

        Scroller scroller = getScroller();
        int startX = scroller.getCurrX();
        int startY = scroller.getCurrY();
        // Scrolling by -startX brings the horizontal offset back to 0, the centered position, and
        // leaves Y unchanged.
        int deltaX = -startX;
        int deltaY = 0;
        // The duration is looked up by name in the app package; if the name is missing the id is
        // 0, and getInteger throws Resources.NotFoundException.
        int durationId = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer",
                getContext().getPackageName());
        scroller.startScroll(startX, startY, deltaX, deltaY, getResources().getInteger(durationId));

        // 再描画
        postInvalidate();
    }

    /** 横方向への消去 */
    private void dismissToSide() {
        dismissing = true;

        Scroller scroller = getScroller();
        int startX = scroller.getCurrX();
        int startY = scroller.getCurrY();

        // 0より大きければ右側、0以下なら左側へ消去する
        boolean positiveSide = startX <= 0 ? false : true;
        // A positive offset scrolls on to displaySize.x; otherwise the card scrolls to
        // -viewSize.x. With display 1080 and startX 200, deltaX is 880. With view width 1000 and
        // startX -100, deltaX is -900, ending at -1000.
        int deltaX = positiveSide ? displaySize.x - startX : 0 - startX - viewSize.x;
        int deltaY = 0;

        int durationId = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer",
                getContext().getPackageName());
        scroller.startScroll(startX, startY, deltaX, deltaY,  getResources().getInteger(durationId));

        // 再描画
        postInvalidate();

        // HEADS_UP_DISMISSED is delayed by the same duration as the scroll, so the callback fires
        // when the exit animation ends.
        handler.sendMessage(HEADS_UP_DISMISSED, getResources().getInteger(durationId), this);
    }

    /** スライドイン */
    private void slideIn() {
        // alphaRatio is reset to 1 so that a settle before any drag returns to center instead of
        // dismissing.
        alphaRatio = 1.0f;

        int resId = getResources().getIdentifier("slide_in_view_height", "dimen",
                getContext().getPackageName());
        Scroller scroller = getScroller();

        int startY = getResources().getDimensionPixelSize(resId);
        int durationId = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer",
                getContext().getPackageName());
        // The card starts scrolled by slide_in_view_height on Y and animates back to offset 0.
        scroller.startScroll(0, startY, 0, -startY,  getResources().getInteger(durationId));

        // 再描画
        postInvalidate();

        // 自動消去するためのメッセージ
        handler.sendMessage(HEADS_UP_AUTO_DISMISS, displayTime * 1000, this);
    }

    private Point getDisplaySize() {
        Point size = new Point();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /** 下側への消去 */
    private void dismissDown() {
        dismissing = true;

        Scroller scroller = getScroller();

        // abortAnimation jumps the Scroller to its final position, so the downward exit starts
        // from where any running scroll would have ended.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        int startX = scroller.getCurrX();
        int startY = scroller.getCurrY();

        // 下側に消去
        int deltaX = 0;
        // The Y offset grows by the full measured view height.
        int deltaY = viewSize.y;

        int durationId = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer",
                getContext().getPackageName());
        scroller.startScroll(startX, startY, deltaX, deltaY,  getResources().getInteger(durationId));

        // 再描画
        postInvalidate();

        handler.sendMessage(HEADS_UP_DISMISSED, getResources().getInteger(durationId), this);
    }

    /** クリック時の処理 */
    @Override
    boolean handleSingleTap() {
        // The exit starts before the click URL opens. This path reads ad and parentView, so both
        // must be set.
        dismissDown();

        // クリック時のURLにアクセス
        UrlLauncher.open(getContext(), ad.getClickUrl());

        // クリックの成功ログを送信
        AdEventDispatcher.sendEvent(getContext(),
                AdEventDispatcher.EventType.SUCCESS_CLICK_AD,
                parentView.getAdUnitId());

        return false;
    }

    /** スクロール時の処理 */
    @Override
    boolean handleScroll(int orientation, float speed) {
        if (dismissing) {
            return false;
        }

        Scroller scroller = getScroller();
        if (scroller == null) {
            return false;
        }

        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        int startX = scroller.getCurrX();
        int startY = scroller.getCurrY();

        int deltaX, deltaY;
        // Only orientations 0 and 2 move the card, by -speed and +speed pixels on X. For example,
        // orientation 2 with speed 30 shifts the offset by +30; any other orientation is ignored.
        switch (orientation) {
            case 0:
                deltaX = (int)-speed;
                deltaY = 0;
                break;
            case 2:
                deltaX = (int)speed;
                deltaY = 0;
                break;
            default:
                return false;
        }

        // Without a duration argument, Scroller uses its default duration.
        scroller.startScroll(startX, startY, deltaX, deltaY);

        // 再描画
        postInvalidate();

        return false;
    }

    @Override
    public void computeScroll() {
        Scroller scroller = getScroller();

        // computeScrollOffset returns false once the scroll has finished. Otherwise scrollTo
        // applies the new offset, which triggers onScrollChanged and updates the alpha.
        if (!scroller.computeScrollOffset()) {
            return;
        }

        int oldX = scroller.getCurrX();
        int oldY = scroller.getCurrY();

        scrollTo(oldX, oldY);
    }

    /** フリック時の処理 */
    @Override
    boolean handleFling(int orientation, float speed) {
        if (dismissing) {
            return false;
        }

        Scroller scroller = getScroller();

        if (scroller == null) {
            return false;
        }

        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        // Orientations 0 and 2 fling to the side and 1 flings down. Any other value only stops the
        // current scroll, which was already aborted above.
        switch (orientation) {
            case 0:
            case 2:
                dismissToSide();
                break;
            case 1:
                dismissDown();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message this class sends passes this as obj; any other message is ignored.
        if (! (msg.obj instanceof FSHeadsUpView)) {
            return false;
        }

        switch (msg.what) {
            case HEADS_UP_SHOW_IN:
                slideIn();
                break;
            case HEADS_UP_AUTO_DISMISS:
                dismissDown();
                break;
            case HEADS_UP_RETURN_CENTER:
                settle();
                break;
            case HEADS_UP_DISMISSED:
                // 消去完了
                dismissing = false;
                DismissCallback callback = this.callback;
                if (callback == null) {
                    return false;
                }

                callback.onDismissed();
                break;
        }

        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each attach queues a fresh slide-in.
        handler.sendMessage(HEADS_UP_SHOW_IN, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (handler == null) {
            return;
        }

        // Queued timed steps are cancelled before the parent is unbound. parentView must be set,
        // or the following calls fail.
        handler.cancel();

        // 親Viewとの紐づけを解除し、広告を停止する
        parentView.onCardsLoaded(null);
        parentView.pause();
        parentView.setAds(null);

        AdEventDispatcher.sendEvent(getContext(),
                AdEventDispatcher.EventType.CLOSE_AD,
                parentView.getAdUnitId());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This runs after super so the measured size is available; halfViewWidth is recomputed
        // here, including the current scroll offset.
        updateSize(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int deltaX = (oldl - l);

        // Example with display and view both 1080 wide: at scroll 0, halfViewWidth is 540 and
        // alpha is 1. At scroll 540 it becomes 810 and alpha 1 - 270/540 = 0.5. At scroll 1080
        // alpha reaches 0.
        halfViewWidth -= deltaX / 2;
        // Abs((half view width - half display width)/(half display width))
        alphaRatio = 1.0f - Math.abs((float)(halfViewWidth - halfDisplayWidth) / (float)halfDisplayWidth);
        // alphaRatio goes negative once the center is more than half a display width away, so the
        // alpha is clamped at 0.
        setAlpha(Math.max(alphaRatio, 0.0f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int durationId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer",
                        getContext().getPackageName());
                // When the finger lifts, settle is queued after common_retry_duration_milli_sec.
                // The event is still passed to super, so gesture detection keeps working.
                handler.sendMessage(HEADS_UP_RETURN_CENTER, getResources().getInteger(durationId), this);
                break;
            default:
                ;
        }
        return super.onTouchEvent(event);
    }

    public void setAd(AdPopupInfo ad) {
        this.ad = ad;
    }

    public void setCallback(DismissCallback callback) {
        this.callback = callback;
    }

    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    public void setParentView(BaseAdView parentView) {
        this.parentView = parentView;
    }
}
