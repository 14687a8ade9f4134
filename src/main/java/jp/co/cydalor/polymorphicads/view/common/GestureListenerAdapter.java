/*
 * Turns GestureDetector's single-tap-up, scroll and fling reports into the three GestureCallback
 * methods, passing on only two float values. Every override returns false whatever the callback
 * returns, and nothing is called while the callback is null.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListenerAdapter extends GestureDetector.SimpleOnGestureListener {

    // タッチイベントコールバック
    public interface GestureCallback {

        // スクロールイベントを検知
        boolean onScroll(float x, float y);

        // フリックイベントを検知
        boolean onFling(float x, float y);

        // タッチ(タップ)イベントを検知
        boolean onSingleTap();
    }

    // コールバック
    private GestureCallback callback;

    // コンストラクタ
    public GestureListenerAdapter(GestureCallback c) {
        callback = c;
    }

    // タッチイベントを検知
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (callback == null) {
            return false;
        }
        callback.onSingleTap();
        return false;
    }

    // スクロールイベントを検知
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (callback == null) {
            return false;
        }
        // The distances are measured since the last scroll event as previous position minus
        // current, so a drag to the right gives a negative x.
        callback.onScroll(distanceX, distanceY);
        return false;
    }

    // フリックイベントを検知
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (callback == null) {
            return false;
        }
        // Velocities are in pixels per second.
        callback.onFling(velocityX, velocityY);
        return false;
    }
}
