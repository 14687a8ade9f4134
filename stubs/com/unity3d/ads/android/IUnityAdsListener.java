/*
 * Stand-in for the Unity Ads 1.x SDK (com.unity3d.ads.android), which no registry serves; only what mediation.adapters.UnityAdsAdapter uses.
 * The adapter registers for these callbacks but handles none, and the stand-in never calls back.
 */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
}
