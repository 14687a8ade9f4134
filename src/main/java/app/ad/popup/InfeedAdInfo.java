/*
 * Describes the infeed slot sent in an ad request: a bid class string, the slot size, and codes
 * for layout and image position.
 */
package app.ad.popup;

import app.ad.enums.AdLayout;
import app.ad.enums.InfeedImagePosition;

public class InfeedAdInfo {
	
	private String bidClass;
	private InfeedSize size;
	private int infeedSize;
	
	private int layout;
	private int position;
	
	public InfeedAdInfo(final InfeedSize size, final int infeedSize, final AdLayout layout, final InfeedImagePosition imagePosition) {
		// The bid class is built once from the layout and image-position CSS class names, so
		// classes a and b give "infeed a b". The enums themselves are kept only as codes.
		this.bidClass = "infeed " + AdLayout.getCssClass(layout) + " " + InfeedImagePosition.getCssClass(imagePosition);
		this.size = size;
		this.infeedSize = infeedSize;
		this.layout = layout.getCode();
		this.position = imagePosition.getCode();
	}
	
	public String getBidClass() {
		return bidClass;
	}
	
	public InfeedSize getSize() {
		return size;
	}
	
	public int getInfeedSize() {
		return infeedSize;
	}
	
	public int getLayout() {
		return layout;
	}
	
	public int getPosition() {
		return position;
	}

}
