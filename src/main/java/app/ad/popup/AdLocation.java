package app.ad.popup;

/**
 * The infeed size as InfeedAdView builds it: the row height only, the width is left 0 (unspecified).
 * The advertising id is not kept; the request already sends it in its own "idfa" field.
 */
public class AdLocation extends InfeedSize {

	public AdLocation(final String idfa, final int height) {
		// getWidth therefore always returns 0 for this type.
		super(0, height);
	}

}
