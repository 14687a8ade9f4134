/*
 * Animates the heads-up overlay off screen in small steps. Each run adds velocity to the
 * accumulated offset, places the window at startPoint plus offset, and reposts itself on
 * owner.handler2 after 1 ms while any part of the view still overlaps the screen. Once the view is
 * fully outside, it sets owner.touching and closes the ad through the callback. Positions are
 * relative to the screen centre, so the bounds are plus or minus half the screen size.
 */
package ad.control.view;

import android.graphics.Point;

import ad.fullscreen.view.AdView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;

class HeadsUpSlideRunnable implements Runnable {

    final PipAdHandler owner;
    final FSPInPHeadsUpView view;
    final Point offset;
    final Point velocity;
    final Point startPoint;
    final AdView callback;

    HeadsUpSlideRunnable(PipAdHandler owner, FSPInPHeadsUpView view,
                                Point offset, Point velocity, Point startPoint,
                                AdView callback) {
        this.owner = owner;
        this.view = view;
        this.offset = offset;
        this.velocity = velocity;
        this.startPoint = startPoint;
        this.callback = callback;
    }

    @Override
    public void run() {
        Point size;
        int sizeX;
        int sizeY;
        // Stops without closing the ad if a movie is showing or the view or window manager is
        // gone.
        if (owner.movieShown) {
            return;
        }
        if (view == null) {
            return;
        }
        if (owner.windowManager == null) {
            return;
        }
        size = owner.getScreenSize();
        sizeX = size.x / 2;
        sizeY = size.y / 2;
        // The offset Point is mutated in place, so movement accumulates across reposts.
        this.offset.x += this.velocity.x;
        this.offset.y += this.velocity.y;

        int x = this.startPoint.x + this.offset.x;
        int y = this.startPoint.y + this.offset.y;
        owner.layoutParams.x = x;
        owner.layoutParams.y = y;
        owner.windowManager.updateViewLayout(view, owner.layoutParams);
        // Example: screen width 1080 gives sizeX 540, and a view 200 wide at x 650 has its left
        // edge at 550 > 540, so the view is off screen and the ad closes.
        if (-sizeX <= owner.layoutParams.x + owner.size.x / 2 && sizeX >= owner.layoutParams.x - owner.size.x / 2
                && -sizeY <= owner.layoutParams.y + owner.size.y / 2 && sizeY >= owner.layoutParams.y - owner.size.y / 2) {
            owner.handler2.postDelayed(this, 1);
        } else {
            owner.touching = true;
            callback.closeAd();
        }
    }
}
