/*
 * Stand-in for the Vungle publisher SDK (com.vungle.publisher), which no registry serves; only what mediation.adapters.VungleAdapter uses.
 * Tells when an ad becomes playable or not, starts, ends (watched through or not, tapped or not), or is unavailable.
 */
package com.vungle.publisher;

public interface EventListener {

    void onAdPlayableChanged(boolean isAdPlayable);

    void onAdStart();

    void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdUnavailable(String reason);

}
