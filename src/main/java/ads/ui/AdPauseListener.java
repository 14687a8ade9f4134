package ads.ui;

/**
 * Tells when an ad is paused and resumed.
 */
public interface AdPauseListener extends AdEventListener {
    void onAdPaused(String adCode, AdManager.AdType adType);
    void onAdResumed(String adCode, AdManager.AdType adType);
}
