/*
 * Detects which mediation SDKs are on the classpath by trying to load one known class per SDK. It
 * logs a debug message when the class is found and an error message when it is not, with each
 * message looked up by resource name. The four checks follow the same pattern and each returns
 * whether its class loaded; none depends on another or on call order.
 */
package ads.panel;

import android.content.Context;

import ads.util.PolyLogger;

/**
 * Mediation Checker
 */
public class MediationSdkChecker {

    public static boolean isAdColonyAvailable(Context context) {
        boolean available;
        try {
            // Class.forName loads and initializes the class, and only ClassNotFoundException is
            // caught, so other linkage errors propagate to the caller.
            Class.forName("com.jirbo.adcolony.AdColony");
            available = true;
            // getIdentifier resolves the string resource by name at runtime in the app's own
            // package and returns 0 when no such string exists; the id, not the text, is passed to
            // the logger.
            int messageId = context.getResources().
                    getIdentifier("mediation_ad_colony_sdk_exist", "string", context.getPackageName());
            PolyLogger.logDebugResource(context, messageId);
        } catch (ClassNotFoundException e) {
            // The not-found path logs at error level, unlike the debug log on success, so a
            // missing SDK stands out in the logs.
            available = false;
            int messageId = context.getResources().
                    getIdentifier("mediation_ad_colony_sdk_not_exist", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, messageId);
        }
        return available;
    }

    public static boolean isAppLovinAvailable(Context context) {
        boolean available;
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk");
            available = true;
            int messageId = context.getResources().
                    getIdentifier("mediation_app_lovin_sdk_exist", "string", context.getPackageName());
            PolyLogger.logDebugResource(context, messageId);
        } catch (ClassNotFoundException e) {
            available = false;
            int messageId = context.getResources().
                    getIdentifier("mediation_app_lovin_sdk_not_exist", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, messageId);
        }
        return available;
    }

    public static boolean isUnityAdsAvailable(Context context) {
        boolean available;
        try {
            Class.forName("com.unity3d.ads.android.UnityAds");
            available = true;
            int messageId = context.getResources().
                    getIdentifier("mediation_unity_ads_sdk_exist", "string", context.getPackageName());
            PolyLogger.logDebugResource(context, messageId);
        } catch (ClassNotFoundException e) {
            available = false;
            int messageId = context.getResources().
                    getIdentifier("mediation_unity_ads_sdk_not_exist", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, messageId);
        }
        return available;
    }

    public static boolean isVungleAvailable(Context context) {
        boolean available;
        try {
            Class.forName("com.vungle.publisher.VunglePub");
            available = true;
            int messageId = context.getResources().
                    getIdentifier("mediation_vungle_sdk_exist", "string", context.getPackageName());
            PolyLogger.logDebugResource(context, messageId);
        } catch (ClassNotFoundException e) {
            available = false;
            int messageId = context.getResources().
                    getIdentifier("mediation_vungle_sdk_not_exist", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, messageId);
        }
        return available;
    }
}
