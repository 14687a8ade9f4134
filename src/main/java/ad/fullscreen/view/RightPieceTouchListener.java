/*
 * Forwards each touch on the right panel image to the same gesture detector that the left panel
 * uses, and always reports the touch as handled.
 */
package ad.fullscreen.view;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

class RightPieceTouchListener implements View.OnTouchListener {

    final TwinPanelAdView owner;
    final GestureDetectorCompat gestureDetector;

    RightPieceTouchListener(TwinPanelAdView owner,
                            GestureDetectorCompat gestureDetector) {
        this.owner = owner;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture's events arriving at this listener.
        return true;
    }
}
