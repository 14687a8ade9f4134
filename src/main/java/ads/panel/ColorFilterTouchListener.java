/*
 * Gives an ImageButton press feedback by tinting it with the button_color_filter color on touch
 * down and clearing the tint on touch up. onTouch returns false, so the button's own touch and
 * click handling still runs.
 */
package ads.panel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

final class ColorFilterTouchListener implements View.OnTouchListener {
    final Context context;
    final ImageButton button;

    ColorFilterTouchListener(Context context, ImageButton button) {
        this.context = context;
        this.button = button;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN and UP are handled. Moves and ACTION_CANCEL are ignored, so the tint is
        // removed only by an ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Resolved by name at each touch; a missing resource yields id 0 and getColor fails.
            int buttonColorFilterId = context.getResources().getIdentifier("button_color_filter", "color", context.getPackageName());
            button.setColorFilter(context.getResources().getColor(buttonColorFilterId));
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            button.clearColorFilter();
        }

        // Returning false leaves the event unconsumed, so the button still receives it.
        return false;
    }
}
