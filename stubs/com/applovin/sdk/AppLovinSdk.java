/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * Initialising only records the SDK key, which its ads are served for.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private final String sdkKey;

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static AppLovinSdk getInstance(String sdkKey, Object userSettings, Context context) {
        return new AppLovinSdk(sdkKey);
    }

    public void initializeSdk() {
        // nothing to start
    }

    public String getSdkKey() {
        return sdkKey;
    }

}
