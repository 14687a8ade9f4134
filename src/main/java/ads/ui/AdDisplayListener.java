package ads.ui;

/**
 * Tells how an ad request went: not sent, answered with ads, failed, or answered with no ads.
 */
public interface AdDisplayListener extends AdEventListener {
	/** The ad request could not be sent (no network or no request). */
	void onFailureSendAdRequest(String adCode, AdManager.AdType type);

	/** The ad request was answered with ads, which are loaded. */
	void onSuccessResponseAdRequest(String adCode, AdManager.AdType type);

	/** The ad request failed or its answer was an error. */
	void onFailureResponseAdRequest(String adCode, AdManager.AdType type);

	/** The ad request was answered with no ads. */
	void onReceiveNoAds(String adCode, AdManager.AdType type);
}
