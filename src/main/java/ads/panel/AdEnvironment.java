package ads.panel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import ads.util.PolyLogger;

/**
 * Supportive methods for checking the ad environment
 */

public class AdEnvironment {

    /** Check Admob presence: the Play services advertising id client that AdIdFetchTask uses */
    public static boolean isAdMobPresent() {
        // The check only tests whether the class can be loaded by name, so a shrinker that removes
        // or renames it makes this return false.
        boolean result = false;

        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            result = true;
        } catch (ClassNotFoundException exc) {
        }

        return result;
    }

    /**
     * Determine if draw over apps has been granted
     * @param context - context to check and log with
     * @return true if drawing over apps is allowed
     */
    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 the overlay permission is granted at install time, so it is treated as
        // granted without asking Settings.
        boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(context);

        if (isGranted) {
            return true;
        }

        // The message is looked up by resource name; if that string is absent the id is 0.
        int messageId = context.getResources().
                getIdentifier("not_granted_use_overlay_feature", "string", context.getPackageName());
        PolyLogger.logDebugResource(context, messageId);

        return false;
    }
}
