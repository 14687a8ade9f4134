/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * An ad that the SDK received, as its listeners are given it.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
