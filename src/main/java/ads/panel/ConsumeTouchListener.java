/*
 * Swallows every touch event on the view it is attached to, so that view never reacts to taps or
 * scrolls.
 */
package ads.panel;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
    final MovieFinishWebView owner;

    ConsumeTouchListener(MovieFinishWebView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // タッチのイベントを消費する
        return true;
    }
}
