package ad.fullscreen.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sends every touch on the ad image to the gesture detector.
 */
class GestureTouchListener implements View.OnTouchListener {
    GestureTouchListener(DoubleSizeBannerFsAd ad, b.h.h.c_2 gestureDetector) {
        this.owner = ad;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        this.gestureDetector.a(event);
        // Always consumes the touch, so views underneath never receive it.
        return true;
    }

    private final b.h.h.c_2 gestureDetector;
    private final DoubleSizeBannerFsAd owner;
}
