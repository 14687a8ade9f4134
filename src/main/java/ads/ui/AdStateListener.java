package ads.ui;

/**
 * Tells whether a tap on an ad opened it, with its code and type.
 */
public interface AdStateListener extends AdEventListener {
    /** The tap opened the ad's click URL. */
    void onSuccessClickAd(String adCode, AdManager.AdType adType);
    /** The tap opened nothing (the ad has no click URL). */
    void onFailureClickAd(String adCode, AdManager.AdType adType);
}
