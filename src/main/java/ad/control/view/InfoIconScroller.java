/*
 * Animates an info icon horizontally with a Scroller. slideIn moves the icon between a rest
 * position startOffset and startOffset + scrollDistance, and slideOut jumps it back to
 * startOffset. computeScroll applies the Scroller's current position to the view and requests
 * another redraw, so it must be called on each redraw for an animation to advance. Both distances
 * come from dp integer resources converted to px, with signs flipped for the left side so the
 * motion mirrors. isAnimating and isAtEndPosition look only at the Scroller state.
 */
package ad.control.view;

import android.content.Context;
import android.widget.Scroller;

import ad.control.DelayedMessenger;
import ads.util.DisplayUtil;
import jp.co.cydalor.polymorphicads.view.common.FSInfoIconView;

public class InfoIconScroller extends DelayedMessenger {

    private Context context;
    private Scroller scroller;
    private int startOffset;
    private int scrollDistance;

    public InfoIconScroller(Context context, MessageCallback listener, boolean isLeftSide) {
        super(listener);

        int idShowStart = context.getResources().getIdentifier("info_icon_start_x", "integer", context.getPackageName());
        int idScrollDistance = context.getResources().getIdentifier("info_icon_scroll_horizontal_distance", "integer", context.getPackageName());

        this.context = context;
        this.scroller = new Scroller(context);
        // Example: left side with dpToPx giving 60 and 80 px yields startOffset -60 and
        // scrollDistance 80, so the end position is 20.
        this.startOffset = (isLeftSide ? -1 : 1)
                * DisplayUtil.dpToPx(this.context, this.context.getResources().getInteger(idShowStart));
        this.scrollDistance = (isLeftSide ? 1 : -1)
                * DisplayUtil.dpToPx(this.context, this.context.getResources().getInteger(idScrollDistance));
    }

    /**
     * Slide out an icon.
     */
    public void slideOut(FSInfoIconView view) {
        int fromX = scroller.getCurrX();
        int fromY = 0;
        // dx is whatever brings the current position to startOffset; a zero duration makes this a
        // jump rather than an animation.
        int dx = startOffset - fromX;
        int dy = 0;
        scroller.forceFinished(true);
        scroller.startScroll(fromX, fromY, dx, dy, 0);

        view.invalidate();
    }

    /**
     * Slide in an icon.
     */
    public void slideIn(FSInfoIconView view) {
        // Also returns here when the Scroller rests between the two positions. Its initial x is 0,
        // so slideIn does nothing until the position reaches startOffset (unless startOffset is
        // 0).
        if (isAnimating()) {
            return;
        }
        int idSlideDuration = context.getResources().getIdentifier("scroll_icon_duration_milli_sec", "integer", context.getPackageName());
        int fromX = scroller.getCurrX();
        int fromY = 0;
        // Toggles direction: from -60 it moves +80 to 20, and from 20 it moves -80 back to -60.
        int dx = scrollDistance * (isAtEndPosition() ? -1 : 1);
        int dy = 0;
        int duration = context.getResources().getInteger(idSlideDuration);
        scroller.forceFinished(true);
        scroller.startScroll(fromX, fromY, dx, dy, duration);

        view.invalidate();
    }

    /**
     * Display processing during icon scroll.<br>
     * Calculates the icon position.
     */
    public void computeScroll(FSInfoIconView view) {
        if (this.scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            view.scrollTo(x, y);
            view.postInvalidate();
        }
    }

    /**
     * Identify whether to stand at the end position.
     *
     * @return true if stopped at the end position, false otherwise.
     */
    public boolean isAtEndPosition() {
        int currentX = scroller.getCurrX();
        // The first test only matters when scrollDistance is 0; then the end equals the start and
        // this never reports the end position.
        if (currentX != startOffset && currentX == startOffset + scrollDistance) {
            return true;
        }
        return false;
    }

    /**
     * Identify whether an icon is scrolling.
     *
     * @return true if scrolling is processed, false otherwise.
     */
    public boolean isAnimating() {
        int currentX = scroller.getCurrX();
        // True while the Scroller runs, or when it has stopped anywhere other than the two rest
        // positions.
        if (!scroller.isFinished() || (currentX != startOffset && currentX != startOffset + scrollDistance)) {
            return true;
        }
        return false;
    }

}
