/*
 * Plain mutable holder for an ad creative's headline, body text, image URL and call-to-action
 * text, each starting null with a matching getter and setter.
 */
package app.ad.creative;

public class AdCreative {
	
	private String headline;
	private String body;
	private String imageUrl;
	private String ctaText;

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(final String headline) {
		this.headline = headline;
	}

	public String getBody() {
		return body;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(final String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCtaText() {
		return ctaText;
	}

	public void setCtaText(final String ctaText) {
		this.ctaText = ctaText;
	}

}
