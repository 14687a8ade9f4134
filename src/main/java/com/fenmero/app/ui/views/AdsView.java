package com.fenmero.app.ui.views;

import android.app.Activity;

/**
 * Gives the ads view of an activity. The ad SDK is not joined to the app, so there is no ads
 * view ("ads off"); callers check for null.
 */
public final class AdsView {

    private AdsView() {
    }

    public static IAdsView from(Activity activity) {
        return null;
    }
}
