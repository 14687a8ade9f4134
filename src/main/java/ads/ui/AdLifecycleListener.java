package ads.ui;

/**
 * Tells when an ad starts, finishes, is skipped or fails.
 */
public interface AdLifecycleListener extends AdEventListener {
	void onAdStarted(String adCode, AdManager.AdType adType);
	void onAdFinished(String adCode, AdManager.AdType adType);
	void onAdSkipped(String adCode, AdManager.AdType adType);
	void onAdError(String adCode, AdManager.AdType adType);
}
