/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * Tells when an ad is tapped.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {

    void adClicked(AppLovinAd ad);

}
