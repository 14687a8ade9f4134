package ads.ui;

/**
 * Full set of ad callbacks, from load through click to dismiss, each keyed by code and type.
 */
public interface AdFullListener extends AdEventListener {
    void onAdLoaded(String adCode, AdManager.AdType adType);
    void onAdFailedToLoad(String adCode, AdManager.AdType adType);
    void onAdDisplayed(String adCode, AdManager.AdType adType);
    void onAdClicked(String adCode, AdManager.AdType adType);
    void onAdDismissed(String adCode, AdManager.AdType adType);
}
