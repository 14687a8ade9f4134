package ads.ui;

/**
 * Tells of a movie ad: ready to play, failed to prepare, played to its end, or expanded.
 */
public interface AdLifecycleListener extends AdEventListener {
	/** The movie is downloaded and ready to play. */
	void onReadyPlayMovie(String adCode, AdManager.AdType adType);
	/** The movie could not be prepared (its download or player failed). */
	void onFailurePrepareMovie(String adCode, AdManager.AdType adType);
	/** The movie played to its end. */
	void onCompletePlayMovie(String adCode, AdManager.AdType adType);
	/** The picture-in-picture movie was expanded to its full view. */
	void onExpandedAdView(String adCode, AdManager.AdType adType);
}
