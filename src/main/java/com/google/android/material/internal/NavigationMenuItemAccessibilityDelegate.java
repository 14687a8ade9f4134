/*
 * Accessibility delegate that adds one fact to a navigation menu item's node info: whether it is
 * checkable, read from the item view's checkable field on each initialization.
 */
package com.google.android.material.internal;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

class NavigationMenuItemAccessibilityDelegate extends AccessibilityDelegateCompat {
	final NavigationMenuItemView itemView;

	NavigationMenuItemAccessibilityDelegate(NavigationMenuItemView itemView) {
		super();
		this.itemView = itemView;
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
		super.onInitializeAccessibilityNodeInfo(view, info);
		info.setCheckable(itemView.checkable);
	}
}
