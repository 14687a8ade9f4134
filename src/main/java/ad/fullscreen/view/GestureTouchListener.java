/*
 * Forwards every touch on a view to a gesture detector and returns true, consuming the event so
 * the detector receives the whole gesture sequence.
 */
package ad.fullscreen.view;

import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    GestureTouchListener(DoubleSizeBannerFsAd ad, androidx.core.view.GestureDetectorCompat gestureDetector) {
        this.owner = ad;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    private final androidx.core.view.GestureDetectorCompat gestureDetector;
    private final DoubleSizeBannerFsAd owner;
}
