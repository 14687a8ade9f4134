/*
 * Stand-in for the AdColony 2.x SDK (com.jirbo.adcolony), which no registry serves; only what mediation.adapters.AdColonyAdapter uses.
 * A zone has no ad unless a test's call gives it one (giveAd). Configuring a zone that has one tells the availability
 * listener, and the zone is "active" until the ad is shown once: started, rewarded, its attempt finished. Without an
 * ad, showing finishes the attempt not shown. The listeners are called on the main thread after the call, as the SDK
 * calls back.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {

    private static String zoneWithAd;
    private static String zoneId;
    private static AdColonyAdAvailabilityListener availabilityListener;
    private static AdColonyV4VCListener v4vcListener;

    /** The test's call: the zone has an ad to show. */
    public static void giveAd(String zoneId) {
        zoneWithAd = zoneId;
    }

    public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
        AdColony.zoneId = zoneId;
        if (statusForZone(zoneId).equals("active")) {
            post(() -> availabilityListener.onAdColonyAdAvailabilityChange(true, zoneId));
        }
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListener = listener;
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListener = listener;
    }

    public static String statusForZone(String zoneId) {
        return (zoneId != null && zoneId.equals(AdColony.zoneId) && zoneId.equals(zoneWithAd)) ? "active" : "off";
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }

    /** Shows the configured zone's ad, for AdColonyV4VCAd. */
    static void show(AdColonyAdListener listener) {
        final AdColonyAd ad = new AdColonyAd(statusForZone(zoneId).equals("active"));
        if (ad.shown()) {
            zoneWithAd = null;
        }
        post(() -> {
            if (ad.shown()) {
                listener.onAdColonyAdStarted(ad);
                v4vcListener.onAdColonyV4VCReward(new AdColonyV4VCReward(true));
            }
            listener.onAdColonyAdAttemptFinished(ad);
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

}
