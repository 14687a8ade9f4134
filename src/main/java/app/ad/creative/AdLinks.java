/*
 * Plain mutable holder for an ad's landing and tracking URLs, both null until set.
 */
package app.ad.creative;

public class AdLinks {
	
	private String landingUrl;
	private String trackingUrl;
	
	public String getLandingUrl() {
		return landingUrl;
	}

	public void setLandingUrl(final String landingUrl) {
		this.landingUrl = landingUrl;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}

	public void setTrackingUrl(final String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}

}
