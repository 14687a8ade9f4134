package ads.ui;

/**
 * Display callbacks for ready, requested, failed load and tap.
 */
public interface AdDisplayListener extends AdEventListener {
	void onAdReady(String adCode, AdManager.AdType type);

	void onAdRequested(String adCode, AdManager.AdType type);

	void onAdLoadFailed(String adCode, AdManager.AdType type);

	void onAdTapped(String adCode, AdManager.AdType type);
}
