/*
 * Stand-in for the AppLovin SDK, which no registry serves; only what mediation.adapters.AppLovinAdapter uses.
 * The adapter registers for these callbacks but handles none, and the stand-in never calls back.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
}
