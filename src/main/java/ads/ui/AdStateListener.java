package ads.ui;

/**
 * Tells when an ad is opened and closed, with its code and type.
 */
public interface AdStateListener extends AdEventListener {
    void onAdOpened(String adCode, AdManager.AdType adType);
    void onAdClosed(String adCode, AdManager.AdType adType);
}
