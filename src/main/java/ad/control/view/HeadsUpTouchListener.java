/*
 * Lets the user drag the heads-up view and decides what happens on release. Touches are ignored
 * until the snap animation sets owner.handled, and also while a movie is shown. DOWN records the
 * finger's offset from the view centre and marks a possible tap. MOVE clears that mark and
 * repositions the window so the offset is kept. UP either reports a tap through
 * PipAdHandler.listener or, after a drag, slides the view out past whichever screen edges it
 * crosses. Every path returns false, so the event is not consumed here.
 */
package ad.control.view;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import ad.fullscreen.view.AdView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;

class HeadsUpTouchListener implements View.OnTouchListener {

    final PipAdHandler owner;
    final FSPInPHeadsUpView view;
    final AdView callback;

    HeadsUpTouchListener(PipAdHandler owner, FSPInPHeadsUpView view, AdView callback) {
        this.owner = owner;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View paramView, MotionEvent event) {
        float touchX = event.getRawX();
        float touchY = event.getRawY();
        int adX;
        int adY;
        float paramsX;
        float paramsY;
        int sizeX;
        int sizeY;
        Point size;
        if (!owner.handled) {
            return false;
        } else if (owner.movieShown) {
            return false;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                owner.movable = true;
                // Converts centre-relative layout coordinates to raw screen coordinates. Example:
                // screen width 1080 and params.x -100 put the view centre at 440; a touch at 460
                // gives offsetX 20.
                adX = owner.getScreenSize().x / 2 + owner.layoutParams.x;
                adY = owner.getScreenSize().y / 2 + owner.layoutParams.y;
                owner.offsetX = (int) touchX - adX;
                owner.offsetY = (int) touchY - adY;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                owner.movable = false;
                // Inverse of the DOWN conversion: with the offsets above, a raw x of 500 gives
                // params.x 500 - 540 - 20 = -60.
                paramsX = touchX - owner.getScreenSize().x / 2 - owner.offsetX;
                paramsY = touchY - owner.getScreenSize().y / 2 - owner.offsetY;
                owner.layoutParams.x = (int) paramsX;
                owner.layoutParams.y = (int) paramsY;
                owner.windowManager.updateViewLayout(view, owner.layoutParams);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // movable is still true only if no MOVE arrived after DOWN, which is treated as a
                // tap.
                if (owner.movable) {
                    if (PipAdHandler.listener != null) {
                        PipAdHandler.listener.onFinished();
                    }
                } else {
                    size = owner.getScreenSize();
                    sizeX = size.x / 2;
                    sizeY = size.y / 2;
                    // Codes 0 to 3 mean left, right, top and bottom edges crossed. The checks are
                    // independent, so a corner drag can call slideView twice.
                    if (-sizeX > owner.layoutParams.x - owner.size.x / 2) {
                        owner.slideView(view, callback, 0);
                    }
                    if (sizeX < owner.layoutParams.x + owner.size.x / 2) {
                        owner.slideView(view, callback, 1);
                    }
                    if (-sizeY > owner.layoutParams.y - owner.size.y / 2) {
                        owner.slideView(view, callback, 2);
                    }
                    if (sizeY < owner.layoutParams.y + owner.size.y / 2) {
                        owner.slideView(view, callback, 3);
                    }
                }
            }
            return false;
        }
    }
}
