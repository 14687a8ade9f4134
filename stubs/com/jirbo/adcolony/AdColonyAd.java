/*
 * Stand-in for the AdColony 2.x SDK (com.jirbo.adcolony), which no registry serves; only what mediation.adapters.AdColonyAdapter uses.
 * An ad's attempt: whether it was shown.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

    private final boolean shown;

    AdColonyAd(boolean shown) {
        this.shown = shown;
    }

    public boolean shown() {
        return shown;
    }

}
