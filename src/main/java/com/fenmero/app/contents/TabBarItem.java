/*
 * Immutable description of one tab: its index and height, URL, badge text colour, auto-reload
 * flag, and scaled sizes for the tab, image and badge. It keeps the raw normal, highlighted and
 * badge-background drawables. It also builds imageDrawable, which switches between the first two
 * by view state.
 */
package com.fenmero.app.contents;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public final class TabBarItem {	
	public final int index;		
	public final int tabHeight;

	public final String url;
	public final int badgeTextColor;
	public final boolean autoReload;

	public final int scaledTabHeight;
	public final int scaledImageWidth;
	public final int scaledImageHeight;
	public final int scaledBadgeWidth;
	public final int scaledBadgeHeight;

	public final Drawable imageNormal;
	public final Drawable imageHighlighted;
	public final Drawable imageBadgeBg;
	public final Drawable imageDrawable;
	
	TabBarItem(
		int index,
		int tabHeight,
		String url,
		int badgeTextColor,
		boolean autoReload,
		int scaledTabHeight,
		int scaledImageWidth,
		int scaledImageHeight,
		int scaledBadgeWidth,
		int scaledBadgeHeight,
		Drawable imageNormal,
		Drawable imageHighlighted,
		Drawable imageBadgeBg) {
		
		this.index = index;
		this.tabHeight = tabHeight;
		
		this.url = url;
		this.badgeTextColor = badgeTextColor;
		this.autoReload = autoReload;
		
		this.scaledTabHeight = scaledTabHeight;
		this.scaledImageWidth = scaledImageWidth;
		this.scaledImageHeight = scaledImageHeight;
		this.scaledBadgeWidth = scaledBadgeWidth;
		this.scaledBadgeHeight = scaledBadgeHeight;
		
		this.imageNormal = imageNormal;
		this.imageHighlighted = imageHighlighted;
		this.imageBadgeBg = imageBadgeBg;
		
		// StateListDrawable picks the first entry whose states match, so the highlighted image is
		// added for selected and for pressed before the normal image. The normal image matches
		// only when the tab is neither selected nor pressed. If imageNormal is null, an idle tab
		// shows no image, and an empty state list results when both are null.
		StateListDrawable states = new StateListDrawable();
		if (null != imageHighlighted) {
			states.addState(new int[] {android.R.attr.state_selected}, imageHighlighted);
			states.addState(new int[] {android.R.attr.state_pressed}, imageHighlighted);
		}
		if (null != imageNormal) {
			states.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed }, imageNormal);
		}
		imageDrawable = states;
		
	}

}
