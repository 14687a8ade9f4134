/*
 * Stand-in for the AdColony 2.x SDK (com.jirbo.adcolony), which no registry serves; only what mediation.adapters.AdColonyAdapter uses.
 * Configuring records the app and zone ids; no zone ever becomes "active", so no ad is shown.
 */
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    private static String appId;
    private static String zoneId;

    public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
        AdColony.appId = appId;
        AdColony.zoneId = zoneId;
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
    }

    public static String statusForZone(String zoneId) {
        return "off";
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }

}
