/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * An ad is never ready, preloading fetches nothing and showing does nothing.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial();
    }

    public boolean isAdReadyToDisplay() {
        return false;
    }

    public void preload(AppLovinAdLoadListener listener) {
    }

    public void show(Activity activity, Object rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
    }

}
