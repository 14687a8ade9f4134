/*
 * Stand-in for the Vungle publisher SDK (com.vungle.publisher), which no registry serves; only what mediation.adapters.VungleAdapter uses.
 * Init records the app id; an ad is never playable and playing does nothing.
 */
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();

    private String appId;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }

    public void setEventListeners(EventListener listener) {
    }

    public boolean isAdPlayable() {
        return false;
    }

    public void playAd(AdConfig adConfig) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

}
