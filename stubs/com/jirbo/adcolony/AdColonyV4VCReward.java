/*
 * Stand-in for the AdColony 2.x SDK (com.jirbo.adcolony), which no registry serves; only what mediation.adapters.AdColonyAdapter uses.
 * A video-for-virtual-currency reward: whether it was earned.
 */
package com.jirbo.adcolony;

/**
 * The SDK's reward also has name() and amount(); this stub gives only success().
 */
public class AdColonyV4VCReward {

    private final boolean success;

    AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }

}
