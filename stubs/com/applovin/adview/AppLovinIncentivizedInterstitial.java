/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * No SDK key has an ad unless a test's call gives it one (giveAd). Preloading receives it, or fails with no fill;
 * showing a received ad plays it once: displayed, tapped when the test said so, watched through, hidden. The
 * listeners are called on the main thread after the call, as the SDK calls back.
 */
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {

    /** AppLovin's error code for no ad to serve. */
    private static final int NO_FILL = 204;

    private static String sdkKeyWithAd;
    private static boolean tapped;

    private final AppLovinSdk sdk;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    /** The test's call: the SDK key has an ad to show, which the viewer taps or not. */
    public static void giveAd(String sdkKey, boolean tapped) {
        sdkKeyWithAd = sdkKey;
        AppLovinIncentivizedInterstitial.tapped = tapped;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(sdk);
    }

    public boolean isAdReadyToDisplay() {
        return ad != null && sdk.getSdkKey().equals(sdkKeyWithAd);
    }

    public void preload(AppLovinAdLoadListener listener) {
        final boolean filled = sdk.getSdkKey().equals(sdkKeyWithAd);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                ad = new AppLovinAd() {
                };
                listener.adReceived(ad);
            } else {
                listener.failedToReceiveAd(NO_FILL);
            }
        });
    }

    /**
     * The activity and reward listener are ignored here. The AppLovin SDK reports reward
     * validation to that listener, but this stub never calls it.
     */
    public void show(Activity activity, Object rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        if (!isAdReadyToDisplay()) {
            return;
        }
        final AppLovinAd shown = ad;
        ad = null;
        sdkKeyWithAd = null;
        final boolean clicked = tapped;
        new Handler(Looper.getMainLooper()).post(() -> {
            displayListener.adDisplayed(shown);
            if (clicked) {
                clickListener.adClicked(shown);
            }
            playbackListener.videoPlaybackEnded(shown, 100, true);
            displayListener.adHidden(shown);
        });
    }

}
