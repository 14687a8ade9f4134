/*
 * Stand-in for the Unity Ads 1.x SDK (com.unity3d.ads.android), which no registry serves; only what mediation.adapters.UnityAdsAdapter uses.
 * No game has an ad unless a test's call gives it one (giveAd), and an ad given may expire unannounced, as the SDK's
 * ads do. Init fetches the game's ad or fails to; showing the ad plays it once: shown, watched through, hidden.
 * The listener is called on the main thread after the call, as the SDK calls back.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    private static String gameWithAd;
    private static String gameId;
    private static IUnityAdsListener listener;
    private static boolean debugMode;
    private static boolean testMode;

    /** The test's call: the game has an ad to show; null: the ad given has expired. */
    public static void giveAd(String gameId) {
        gameWithAd = gameId;
    }

    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    /**
     * Stored but never read here; the SDK's test mode serves test ads, while this stub serves only
     * given ones.
     */
    public static void setTestMode(boolean testMode) {
        UnityAds.testMode = testMode;
    }

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.gameId = gameId;
        UnityAds.listener = listener;
        final boolean fetched = canShow();
        post(() -> {
            if (fetched) {
                listener.onFetchCompleted();
            } else {
                listener.onFetchFailed();
            }
        });
    }

    public static boolean canShow() {
        return gameId != null && gameId.equals(gameWithAd);
    }

    public static void changeActivity(Activity activity) {
    }

    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        gameWithAd = null;
        post(() -> {
            listener.onShow();
            // no reward item is set up for the game
            listener.onVideoCompleted(null, false);
            listener.onHide();
        });
        return true;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

}
