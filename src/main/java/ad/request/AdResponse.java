/*
 * Carries a parsed ad reply, namely the popup ads, an ISP flag and network ids, on top of the
 * status fields from DefaultStatus. AdResponseParser fills it.
 */
package ad.request;

import java.util.List;

import app.ad.enums.AdNetwork;
import app.ad.popup.AdPopupInfo;

public class AdResponse extends DefaultStatus {

	private List<AdPopupInfo> ads;
	private int ispFlag;
	private List<AdNetwork> networkIds;
	private int enabledFlag;

	public void setAds(final List<AdPopupInfo> ads) {
		this.ads = ads;
	}

	public void setIspFlag(final int ispFlag) {
		this.ispFlag = ispFlag;
	}

	/**
	 * Converts the raw integer ids into AdNetwork values through AdNetwork.fromIds when set.
	 */
	public void setNetworkIds(final List<Integer> networkIds) {
		this.networkIds = AdNetwork.fromIds(networkIds);
	}

	public List<AdPopupInfo> getAds() {
		return ads;
	}

	/**
	 * True only for the value 1, so any other number, including the default 0, reads as false.
	 */
	public boolean isIspFlag() {
		return ispFlag == 1;
	}

	public List<AdNetwork> getNetworkIds() {
		return networkIds;
	}

	public boolean isEnabled() {
		return enabledFlag == 1;
	}
}
