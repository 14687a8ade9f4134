/*
 * Holds one slide menu entry's size, image name, URL and scaled size, plus a state-list drawable
 * combining its two images.
 */
package com.fenmero.app.contents;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public final class SlideMenuItem {	
	public final int width;
	public final int height;

	public final String image;
	public final String url;
	
	public final int scaledWidth;
	public final int scaledHeight;
	
	public final Drawable imageDrawable;
		
	SlideMenuItem(
		int width,
		int height,
		String image,
		String url,
		int scaledWidth,
		int scaledHeight,
		Drawable imageNormal,
		Drawable imageHighlighted) {
		
		this.width = width;
		this.height = height;
		
		this.image = image;
		this.url = url;
		
		this.scaledWidth = scaledWidth;
		this.scaledHeight = scaledHeight;
				
		StateListDrawable states = new StateListDrawable();
		if (null != imageHighlighted) {
			states.addState(new int[] {android.R.attr.state_selected}, imageHighlighted);
			states.addState(new int[] {android.R.attr.state_pressed}, imageHighlighted);
		}
		if (null != imageNormal) {
			// StateListDrawable uses the first matching entry, so the highlighted states come
			// first. The normal image applies only when the item is neither selected nor pressed;
			// a null image simply leaves its states without a drawable.
			states.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed }, imageNormal);
		}
		imageDrawable = states;
		
	}
}
