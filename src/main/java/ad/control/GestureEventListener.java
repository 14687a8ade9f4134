/*
 * Turns gesture detector callbacks into direction codes for a SwipeListener. The axis with the
 * larger magnitude wins, its sign picks the code, and its magnitude is passed along. Every
 * callback returns false, so the events are not consumed and the listener's return values are
 * ignored.
 */
package ad.control;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureEventListener extends GestureDetector.SimpleOnGestureListener {
    public interface SwipeListener{
        boolean onSingleTap();
        boolean onFlingDirection(int direction, float velocity);
        boolean onScrollDirection(int direction, float distance);
    }

    private SwipeListener listener;

    public GestureEventListener(SwipeListener listener) {
        this.listener = listener;
    }

    // Direction codes: 0 or 2 for horizontal motion, 1 or 3 for vertical motion.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (listener == null) return false;

        // A tie, such as 0 and 0, falls to the vertical codes. Example: velocityX -800 and
        // velocityY 300 give code 0 with 800.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            listener.onFlingDirection(velocityX < 0 ? 0 : 2, Math.abs(velocityX));
        } else {
            listener.onFlingDirection(velocityY < 0 ? 1 : 3, Math.abs(velocityY));
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (listener == null) return false;

        // Scroll distances are the previous position minus the current one, so code 0 here comes
        // from a finger moving right.
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            listener.onScrollDirection(distanceX < 0 ? 0 : 2, Math.abs(distanceX));
        } else {
            listener.onScrollDirection(distanceY < 0 ? 1 : 3, Math.abs(distanceY));
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener == null) return false;

        listener.onSingleTap();

        return false;
    }
}
