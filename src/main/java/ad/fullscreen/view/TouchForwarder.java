/*
 * Passes every touch event to the given gesture detector and always returns true, so each touch is
 * reported as consumed whether or not a gesture is recognised.
 */
package ad.fullscreen.view;

import androidx.core.view.GestureDetectorCompat;
import android.view.MotionEvent;
import android.view.View;

class TouchForwarder implements View.OnTouchListener {
    final RectangleBannerView owner;
    final GestureDetectorCompat gestureDetector;

    TouchForwarder(RectangleBannerView owner, GestureDetectorCompat gestureDetector) {
        this.owner = owner;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }
}
