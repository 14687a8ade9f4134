/*
 * Stand-in for the AdColony 2.x SDK (com.jirbo.adcolony), which no registry serves; only what mediation.adapters.AdColonyAdapter uses.
 * A video-for-virtual-currency ad of the configured zone; showing it reports to its listener.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd {

    private AdColonyAdListener listener;

    /**
     * Both dialog options are ignored here, whereas AdColony shows these dialogs.
     */
    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        AdColony.show(listener);
    }

}
