package ads.ui;

/**
 * Tells how an ad's show went, from shown, failed or skipped to closed, each keyed by code and type.
 */
public interface AdFullListener extends AdEventListener {
    /** The ad was shown. */
    void onSuccessShowAd(String adCode, AdManager.AdType adType);
    /** The ad could not be shown. */
    void onFailureShowAd(String adCode, AdManager.AdType adType);
    /** The show was skipped (its interval or skip count not yet reached). */
    void onSkipShowAd(String adCode, AdManager.AdType adType);
    /** The ad was closed. */
    void onCloseAd(String adCode, AdManager.AdType adType);
    /** The ad was not shown because the app may not draw over other apps (overlay permission). */
    void onNotUseOverlay(String adCode, AdManager.AdType adType);
}
