package app.ad.popup;

/**
 * Infeed box size, sent as "ext.inf.bsz" {"w", "h"} in an ad request.
 */
public class InfeedSize {

	private final int width;
	private final int height;

	/**
	 * Both fields are final; a different size needs a new instance.
	 */
	public InfeedSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
