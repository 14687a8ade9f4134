/*
 * Stand-in for the Unity Ads 1.x SDK (com.unity3d.ads.android), which no registry serves; only what mediation.adapters.UnityAdsAdapter uses.
 * Tells whether an ad was fetched, and when it is shown, watched (or skipped) and hidden.
 */
package com.unity3d.ads.android;

/**
 * The SDK's listener also has onVideoStarted, which this stub lacks.
 */
public interface IUnityAdsListener {

    void onFetchCompleted();

    void onFetchFailed();

    void onShow();

    void onVideoCompleted(String rewardItemKey, boolean skipped);

    void onHide();

}
