/*
 * Stand-in for the Vungle publisher SDK (com.vungle.publisher), which no registry serves; only what mediation.adapters.VungleAdapter uses.
 * Holds the play options the adapter sets; nothing reads them: the stand-in plays its ads the same way whatever they are.
 */
package com.vungle.publisher;

public class AdConfig {

    private boolean incentivized;
    private String cancelDialogTitle;
    private String cancelDialogBodyText;
    private String cancelDialogCloseButtonText;
    private String cancelDialogKeepWatchingButtonText;

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }

    public void setIncentivizedCancelDialogTitle(String title) {
        this.cancelDialogTitle = title;
    }

    public void setIncentivizedCancelDialogBodyText(String bodyText) {
        this.cancelDialogBodyText = bodyText;
    }

    public void setIncentivizedCancelDialogCloseButtonText(String closeButtonText) {
        this.cancelDialogCloseButtonText = closeButtonText;
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String keepWatchingButtonText) {
        this.cancelDialogKeepWatchingButtonText = keepWatchingButtonText;
    }

}
