package ads.panel;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

/**
 * The purpose of this class is to process touch events of projected ads.<br>
 * Touch event are being converted to gestures.
 *
 */

/*package*/ class PanelTouchListener implements View.OnTouchListener {
    final WebAdPanel panel;
    final GestureDetectorCompat gestureDetector;

    PanelTouchListener(WebAdPanel panel, GestureDetectorCompat gestureDetector) {
        this.panel = panel;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every event goes to the detector, which turns the raw touches into taps and swipes for
        // the ad.
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false lets the WebView still handle the same event itself, for example
        // scrolling.
        return false;
    }
}
