package ads.panel;

import android.os.Build;

/**
 * The purpose of this class is to handle url conflicts
 */

public class UrlCompat {

    public static String toCompatibleUrl(String incompatibleUrl) {
        int version = Build.VERSION.SDK_INT;

        String compatibleUrl;
        // Below API 21, every "https" anywhere in the string becomes "http"; from API 21 on the
        // input is returned unchanged.
        if (version < Build.VERSION_CODES.LOLLIPOP) {
            compatibleUrl = incompatibleUrl.replaceAll("https", "http");
        } else {
            compatibleUrl = incompatibleUrl;
        }
        return compatibleUrl;
    }

}
