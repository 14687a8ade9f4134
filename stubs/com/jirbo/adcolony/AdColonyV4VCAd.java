/*
 * Stand-in for the AdColony 2.x SDK (com.jirbo.adcolony), which no registry serves; only what mediation.adapters.AdColonyAdapter uses.
 * Showing does nothing.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd {

    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        return this;
    }

    public void show() {
    }

}
