/*
 * Stand-in for the Vungle publisher SDK (com.vungle.publisher), which no registry serves; only what mediation.adapters.VungleAdapter uses.
 * No app has an ad unless a test's call gives it one (giveAd). Init makes the app's ad playable, and playing it plays
 * it once: started, then ended watched through, tapped when the test said so; without one it is unavailable. The
 * listener is called on the main thread after the call, as the SDK calls back.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();

    private static String appWithAd;
    private static boolean tapped;

    private static String appId;
    private static EventListener listener;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    /** The test's call: the app has an ad to play, which the viewer taps or not. */
    public static void giveAd(String appId, boolean tapped) {
        appWithAd = appId;
        VunglePub.tapped = tapped;
    }

    public void init(Context context, String appId) {
        VunglePub.appId = appId;
        if (isAdPlayable()) {
            post(() -> listener.onAdPlayableChanged(true));
        }
    }

    public void setEventListeners(EventListener listener) {
        VunglePub.listener = listener;
    }

    public boolean isAdPlayable() {
        return appId != null && appId.equals(appWithAd);
    }

    /**
     * The config is ignored here, unlike the SDK, which plays by its options.
     */
    public void playAd(AdConfig adConfig) {
        if (!isAdPlayable()) {
            post(() -> listener.onAdUnavailable("no ad to play"));
            return;
        }
        appWithAd = null;
        final boolean clicked = tapped;
        post(() -> {
            listener.onAdStart();
            listener.onAdEnd(true, clicked);
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

}
