/*
 * Forwards each touch on the left panel image of the twin-panel ad to a gesture detector that it
 * shares with the right panel, and always reports the touch as handled.
 */
package ad.fullscreen.view;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

class LeftPieceTouchListener implements View.OnTouchListener {

    final TwinPanelAdView owner;
    final GestureDetectorCompat gestureDetector;

    LeftPieceTouchListener(TwinPanelAdView owner,
                           GestureDetectorCompat gestureDetector) {
        this.owner = owner;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so the later move and up events keep coming
        // here and reach the detector.
        return true;
    }
}
