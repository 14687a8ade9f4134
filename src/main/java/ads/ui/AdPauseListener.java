package ads.ui;

/**
 * Tells whether the SDK's init for an ad unit succeeded or failed.
 */
public interface AdPauseListener extends AdEventListener {
    /** The init request was answered and the ad unit may ask for ads. */
    void onSuccessInitRequest(String adCode, AdManager.AdType adType);
    /** The init failed (no network, no advertising id, or a refused or failed init request): no ads. */
    void onFailureInitRequest(String adCode, AdManager.AdType adType);
}
