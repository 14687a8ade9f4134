/*
 * Maps a numeric button type to the resource id of a normal or small button drawable, and attaches
 * press-feedback touch listeners to image buttons. Ids are looked up by drawable name in the
 * activity's package, so a drawable that does not exist yields id 0. Types 1 to 7 pick specific
 * drawables, and every other value, including 0 and negatives, falls to the custom-text pair.
 */
package ads.panel;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.TextView;

public class ButtonHelper {
    /**
     * Defaults to the full-size variant.
     */
    public static int getButtonDrawableId(Activity activity, int buttonType) {
        return getButtonDrawableId(activity, buttonType, false);
    }

    /**
     * Both ids are looked up even though only one is returned. Example: type 3 with isSmallButton
     * true returns the id for fsad_button_small_3_now_play, while type 9 returns
     * fsad_button_0_custom_text for the full size.
     */
    public static int getButtonDrawableId(Activity activity, int buttonType, boolean isSmallButton) {
        int buttonText = 0, smallButtonText = 0;

        switch (buttonType) {
            // Although default is written first, the switch still matches cases 1 to 7 before it;
            // it handles only the values with no case.
            default:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_0_custom_text", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_0_custom_text", "drawable", activity.getPackageName());
                break;

            case 1:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_1_download_jp", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_1_download_jp", "drawable", activity.getPackageName());
                break;

            case 2:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_2_now_download", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_2_now_download", "drawable", activity.getPackageName());
                break;

            case 3:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_3_now_play", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_3_now_play", "drawable", activity.getPackageName());
                break;

            case 4:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_4_free_download", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_4_free_download", "drawable", activity.getPackageName());
                break;

            case 5:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_5_download_en", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_5_download_en", "drawable", activity.getPackageName());
                break;

            case 6:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_6_now_check", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_6_now_check", "drawable", activity.getPackageName());
                break;

            case 7:
                smallButtonText = activity.getResources().getIdentifier("fsad_button_small_7_view_site", "drawable", activity.getPackageName());
                buttonText = activity.getResources().getIdentifier("fsad_button_7_view_site", "drawable", activity.getPackageName());
                break;
        }

        // The result is 0 when the selected name has no drawable, because getIdentifier returns 0
        // for unknown names.
        return isSmallButton ? smallButtonText : buttonText;
    }

    // ボタンをtouchしたときにColorFilterを適用し、TextViewの色を変える
    public static void attachTextTouchListener(Activity activity, ImageButton button, TextView textView) {
        // A View holds one OnTouchListener, so this replaces any touch listener the button already
        // had.
        TextColorTouchListener textColorTouchListener = new TextColorTouchListener(activity, button, textView);
        button.setOnTouchListener(textColorTouchListener);
    }

    // ボタンをtouchしたときにColorFilterを適用する
    public static void attachColorTouchListener(Context context, ImageButton button) {
        // Same as attachTextTouchListener but without a label, and it needs only a Context for the
        // color lookup.
        ColorFilterTouchListener colorFilterTouchListener = new ColorFilterTouchListener(context, button);
        button.setOnTouchListener(colorFilterTouchListener);
    }
}
