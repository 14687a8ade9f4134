/*
 * Stand-in for the Unity Ads 1.x SDK (com.unity3d.ads.android), which no registry serves; only what mediation.adapters.UnityAdsAdapter uses.
 * Init records the game id and the modes; an ad can never be shown.
 */
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {

    private static String gameId;
    private static boolean debugMode;
    private static boolean testMode;

    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    public static void setTestMode(boolean testMode) {
        UnityAds.testMode = testMode;
    }

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.gameId = gameId;
    }

    public static boolean canShow() {
        return false;
    }

    public static void changeActivity(Activity activity) {
    }

    public static void show() {
    }

}
