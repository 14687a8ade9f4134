/*
 * A horizontal bar of image tabs built from an array of TabBarItem, where each tab also has an
 * optional numeric badge in its top-right corner. setTabItems must run first: it builds one
 * RelativeLayout per item (a full-size ImageButton with the badge background and badge text
 * stacked on top) and fills tabButtons and badgeViews in the same array order. A tap goes through
 * selectButton, which swaps the drawables and tells the listener. setTab moves the highlight
 * without telling the listener, and setBadgeCount writes into the badge slots by the same array
 * index.
 */
package com.fenmero.app.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmero.app.contents.TabBarItem;

/***************************************************************************
 * NativeTabBarView
 *
 ***************************************************************************/

public final class NativeTabBarView extends LinearLayout {

    private static final String logTag = "Fenmero_" + NativeTabBarView.class.getSimpleName();

    /***************************************************************************
     * OnNativeTabBarButtonClickListener
     ***************************************************************************/

    public interface OnNativeTabBarButtonClickListener {

        void onTabClick(TabBarItem item);
    }

    /**
     * Holds one tab's two badge views and its current count, so that setTabItems can copy the
     * count into a rebuilt bar.
     */
    private static class BadgeView {

        ImageView badgeBackground;
        TextView badgeText;
        /**
         * Stores the count as setBadgeCount last applied it, already capped at 99; a value of 0 or
         * less means the badge is hidden.
         */
        int count;
    }

    private OnNativeTabBarButtonClickListener listener;
    /**
     * Indexed by array position, not by TabBarItem.index; setTab uses this array.
     */
    private ImageButton[] tabButtons;
    /**
     * The tab that currently shows its highlighted drawable; its tag is always the TabBarItem it
     * was built from, and it is null until a tab is selected.
     */
    private ImageButton selectedButton = null;

    private BadgeView[] badgeViews;

    public NativeTabBarView(final Context context) {
        super(context);
    }

    public NativeTabBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeTabBarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tap handler for every tab. When no listener is set, the tap changes nothing, not even the
     * highlight. Otherwise the previous tab goes back to its plain drawable, the tapped one gets
     * the highlighted drawable, and then the listener receives the item. A tap on the tab that is
     * already selected still notifies the listener.
     */
    private void selectButton(final ImageButton button) {
        if (this.listener == null) {
            return;
        }
        final Object tag = button.getTag();
        if (!(tag instanceof TabBarItem)) {
            return;
        }
        if (this.selectedButton != null) {
            final TabBarItem unselectedItem = (TabBarItem) this.selectedButton.getTag();
            this.selectedButton.setImageDrawable(unselectedItem.imageDrawable);
        }
        final TabBarItem selectedItem = (TabBarItem) tag;
        button.setImageDrawable(selectedItem.imageHighlighted);
        this.selectedButton = button;
        this.listener.onTabClick(selectedItem);
    }

    public void setBadgeCount(final int tabIndex, int count) {
        if (badgeViews.length <= tabIndex) {
            return;
        }
        // Larger counts are capped, so 150 shows as "99" and is stored as 99.
        final int MAX_COUNT = 99;
        if (MAX_COUNT < count) {
            count = MAX_COUNT;
        }
        badgeViews[tabIndex].badgeText.setText(String.valueOf(count));
        // The text is set even for 0 or negative values, but the badge is then hidden, so only
        // positive counts are ever visible.
        badgeViews[tabIndex].badgeText.setVisibility(count > 0 ? VISIBLE : GONE);
        badgeViews[tabIndex].badgeBackground.setVisibility(count > 0 ? VISIBLE : GONE);
        badgeViews[tabIndex].count = count;
    }

    /**
     * Rebuilds the whole bar. A null or empty array leaves it with no tabs and no badge slots.
     * initialButtonIndex is compared with each item's own index field, not with its array
     * position.
     */
    public void setTabItems(final TabBarItem[] items,
                            final int initialButtonIndex) {
        this.removeAllViews();
        this.selectedButton = null;
        this.tabButtons = null;

        // The old badges are kept only so their counts can be carried over by position in the loop
        // below.
        BadgeView[] oldBadgeViews = badgeViews;
        badgeViews = null;

        if ((null == items) || (items.length == 0)) {
            return;
        }

        // The first two maxima are the widest image width and the tallest image height over all
        // items, and minTabHeight is the largest tab height; each maximum may come from a
        // different item.
        int maxDefaultImageSize = 0;
        int maxHighlightedImageSize = 0;
        int minTabHeight = 0;
        for (final TabBarItem item : items) {
            maxDefaultImageSize = Math.max(maxDefaultImageSize, item.scaledImageWidth);
            maxHighlightedImageSize = Math.max(maxHighlightedImageSize, item.scaledImageHeight);
            minTabHeight = Math.max(minTabHeight, item.scaledTabHeight);
        }

        // Each tab gets an equal share of the screen width, and its height follows the image
        // aspect ratio. Example: width 1080 with 4 items gives scaleW 270; a max image width of
        // 200 and max height of 100 give scaleH 100*270/200 = 135; with a minTabHeight of 120,
        // buttonHeight is 135.
        final int scaleW = getResources().getDisplayMetrics().widthPixels / items.length;
        final int scaleH = (maxDefaultImageSize > 0) ? maxHighlightedImageSize * scaleW / maxDefaultImageSize : 0;
        final int buttonHeight = Math.max(scaleH, minTabHeight);
        // Badges shrink when the bar grows taller than the item tab height. In the example,
        // 120/135 gives about 0.889.
        final float badgeScale = (float) minTabHeight / buttonHeight;

        // One params object is shared by every tab. With weight 1, the tabs split any leftover
        // width equally.
        final LayoutParams layoutParams1 = new LayoutParams(scaleW, buttonHeight);
        layoutParams1.weight = 1;

        badgeViews = new BadgeView[items.length];
        tabButtons = new ImageButton[items.length];
        for (int j = 0; j < items.length; j++) {
            final TabBarItem item = items[j];

            RelativeLayout tabView = new RelativeLayout(getContext());
            tabView.setLayoutParams(layoutParams1);

            final RelativeLayout.LayoutParams layoutParamsButton = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final ImageButton button = new ImageButton(this.getContext());
            button.setTag(item);
            button.setBackground(null);
            button.setPadding(0, 0, 0, 0);
            final Drawable image = initialButtonIndex == item.index ? item.imageHighlighted : item.imageDrawable;
            button.setImageDrawable(image);
            button.setLayoutParams(layoutParamsButton);
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            button.setOnClickListener(view -> selectButton((ImageButton) view));
            tabView.addView(button);

            tabButtons[j] = button;

            float itemScale = badgeScale;

            // Adding 0.5 rounds to the nearest pixel; a 40 px badge at 0.889 becomes (int)36.06 =
            // 36.
            final int badgeWidth = (int) (item.scaledBadgeWidth * itemScale + 0.5f);
            final int badgeHeight = (int) (item.scaledBadgeHeight * itemScale + 0.5f);
            final RelativeLayout.LayoutParams layoutParamsBadge = new RelativeLayout.LayoutParams(
                badgeWidth, badgeHeight);
            layoutParamsBadge.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParamsBadge.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            ImageView badgeBackground = new ImageView(getContext());
            badgeBackground.setImageDrawable(item.imageBadgeBg);
            badgeBackground.setLayoutParams(layoutParamsBadge);
            badgeBackground.setVisibility(GONE);
            tabView.addView(badgeBackground);

            TextView badgeText = new TextView(getContext());
            // The text reuses the background's params, so both fill the same top-right rectangle
            // and the text is centred over the image.
            badgeText.setLayoutParams(layoutParamsBadge);
            badgeText.setTextSize(12.0f);
            badgeText.setTypeface(null, Typeface.BOLD);
            badgeText.setTextColor(item.badgeTextColor);
            badgeText.setGravity(Gravity.CENTER);
            badgeText.setMaxLines(1);
            badgeText.setVisibility(GONE);

            tabView.addView(badgeText);

            this.addView(tabView);

            BadgeView badge = new BadgeView();
            badge.badgeBackground = badgeBackground;
            badge.badgeText = badgeText;

            // 以前の状態を引き継ぐ（最大でも現状のタブ数）
            if ((oldBadgeViews != null) && (j < oldBadgeViews.length)) {
                badge.count = oldBadgeViews[j].count;
                if (badge.count > 0) {
                    badge.badgeBackground.setVisibility(VISIBLE);
                    badge.badgeText.setText(String.valueOf(badge.count));
                    badge.badgeText.setVisibility(VISIBLE);
                }
            }
            badgeViews[j] = badge;

            // Only records the selection; the highlighted drawable was already applied when the
            // button image was chosen.
            if (initialButtonIndex == item.index) {
                this.selectedButton = button;
            }
        }

        // This needs the bar to already have layout params, from XML or from a parent; the height
        // is overwritten so the bar wraps its tabs exactly.
        final ViewGroup.LayoutParams size = this.getLayoutParams();
        size.height = buttonHeight;
        this.setLayoutParams(size);
    }

    public void setOnNativeTabBarButtonClickListener(final OnNativeTabBarButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the highlight to the tab at tabPosition without calling the listener. The previous tab
     * is always reset to its plain drawable first.
     */
    public void setTab(final int tabPosition) {
        if (this.selectedButton != null) {
            final TabBarItem unselectedItem = (TabBarItem) this.selectedButton.getTag();
            this.selectedButton.setImageDrawable(unselectedItem.imageDrawable);
        }
        // If the position is past the end, or no tabs exist yet, no tab is highlighted afterwards,
        // but selectedButton still refers to the old one.
        if (this.tabButtons != null && tabPosition < this.tabButtons.length) {
            final ImageButton selectedButton = this.tabButtons[tabPosition];
            TabBarItem selectedItem = (TabBarItem) selectedButton.getTag();
            selectedButton.setImageDrawable(selectedItem.imageHighlighted);
            this.selectedButton = selectedButton;
        }
    }
}
