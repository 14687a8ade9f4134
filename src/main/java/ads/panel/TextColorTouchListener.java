/*
 * Press feedback for an ImageButton with a label. On touch down it tints the button with
 * button_color_filter and recolors the TextView with text_color_filter. On touch up it clears the
 * tint and sets the text to white. Returning false lets the button still handle the event.
 */
package ads.panel;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

final class TextColorTouchListener implements View.OnTouchListener {
    final Activity activity;
    final ImageButton button;
    final TextView textView;

    TextColorTouchListener(Activity activity, ImageButton button, TextView textView) {
        this.activity = activity;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Both colors are looked up on every DOWN. A missing name gives id 0, and getColor(0)
            // throws Resources.NotFoundException.
            int buttonColorFilterId = activity.getResources().getIdentifier("button_color_filter", "color", activity.getPackageName());
            int textColorFilterId = activity.getResources().getIdentifier("text_color_filter", "color", activity.getPackageName());
            button.setColorFilter(activity.getResources().getColor(buttonColorFilterId));
            textView.setTextColor(textView.getResources().getColor(textColorFilterId));
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            button.clearColorFilter();
            // The text is reset to white whatever its color was before the press. ACTION_CANCEL is
            // ignored, so after a cancel the pressed colors remain.
            textView.setTextColor(Color.WHITE);
        }

        return false;
    }
}
