/*
 * Optional wrapper for an infeed ad, and when it is empty, ad requests carry no ext.
 */
package app.ad.popup;

public class InfeedHolder {
	
	private InfeedAdInfo infeedAd;

	public InfeedAdInfo getInfeedAd() {
		return infeedAd;
	}

	public void setInfeedAd(final InfeedAdInfo infeedAd) {
		this.infeedAd = infeedAd;
	}

}
