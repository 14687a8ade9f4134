/*
 * Holds one network placement setting: the network type, placement id, label and an auto-close
 * flag.
 */
package app.ad.creative;

import app.ad.enums.AdNetwork;

public class AdSettings {

	private AdNetwork type;
	private String placementId;
	private String label;
	private int autoClose;

	public AdNetwork getType() {
		return type;
	}

	/**
	 * Converts the raw id through AdNetwork.fromId when set.
	 */
	public void setType(final int type) {
		this.type = AdNetwork.fromId(type);
	}

	public void setPlacementId(final String placementId) {
		this.placementId = placementId;
	}

	public String getPlacementId() {
		return placementId;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setAutoClose(final int closeFlag) {
		autoClose = closeFlag;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * True only when the stored flag is 0, so setAutoClose(1) makes this false.
	 */
	public boolean isAutoClose() {
		return autoClose == 0;
	}
}
