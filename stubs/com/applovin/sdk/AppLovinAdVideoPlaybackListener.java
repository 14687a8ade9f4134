/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * Tells when an ad's video stops, and how much of it was watched.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);

}
