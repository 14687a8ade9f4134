package ads.util;

import android.content.Context;

/**
 * Conversions between dp and pixels at the display's density.
 */
public class DisplayUtil {

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A width in pixels expressed in dp.
     */
    public static int dpWidth(Context context, int px) {
        // The inverse of dpToPx: 301 px at density 2 is 150.5, which rounds to 151.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

}
