package ad.fullscreen.view;

import android.view.MotionEvent;
import android.view.View;

import b.h.h.c_2;

/**
 * Sends every touch on the right panel to the shared detector, and always consumes the touch.
 */
class RightPieceTouchListener implements View.OnTouchListener {

    final TwinPanelAdView owner;
    final c_2 gestureDetector;

    RightPieceTouchListener(TwinPanelAdView owner,
                            c_2 gestureDetector) {
        this.owner = owner;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.a(event);
        return true;
    }
}
