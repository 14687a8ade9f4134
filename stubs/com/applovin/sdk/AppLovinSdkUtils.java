/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * There are no user settings to read.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

    public static Object retrieveUserSettings(Context context) {
        return null;
    }

}
