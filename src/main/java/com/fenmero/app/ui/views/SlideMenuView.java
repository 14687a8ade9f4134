/*
 * A horizontally scrolling strip of image buttons, one per SlideMenuItem, on a dark background.
 * init creates the one horizontal LinearLayout that holds the buttons, and setup fills it from an
 * item array. A tap hands the button's tagged item to the listener.
 */
package com.fenmero.app.ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenmero.app.contents.SlideMenuItem;

/***************************************************************************
 * SlideMenuView
 *
 ***************************************************************************/

@SuppressWarnings("WeakerAccess")
public final class SlideMenuView extends HorizontalScrollView {

    /***************************************************************************
     * OnSlideMenuClickListener
     ***************************************************************************/

    public interface OnSlideMenuClickListener {

        void onItemClick(SlideMenuItem item);
    }

    private LinearLayout itemContainer;
    private OnSlideMenuClickListener listener;

    public SlideMenuView(final Context context) {
        super(context);
        init(context);
    }

    public SlideMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlideMenuView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // In the layout editor no container is created, so setup must not be called there.
        if (isInEditMode()) {
            return;
        }

        int bgColor;
        // getColor with a Theme argument exists only from API 23; older versions use the
        // deprecated one-argument form.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            bgColor = getResources().getColor(android.R.color.background_dark);
        } else {
            bgColor = getResources().getColor(android.R.color.background_dark, null);
        }
        setBackgroundColor(bgColor);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // addView gives this container default layout params, so setup can read and resize them.
        this.itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(this.itemContainer);
    }

    /**
     * Only buttons whose tag is a SlideMenuItem reach the listener; with no listener set, taps are
     * dropped.
     */
    private void onButtonClick(final ImageButton button) {
        if (listener == null) {
            return;
        }
        final Object tag = button.getTag();
        if (!(tag instanceof SlideMenuItem)) {
            return;
        }
        final SlideMenuItem item = (SlideMenuItem) tag;
        listener.onItemClick(item);
    }

    public void setOnSlideMenuClickListener(final OnSlideMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all buttons. A null array leaves the strip empty, and an empty array also shrinks
     * the container to 0 by 0.
     */
    public void setup(final SlideMenuItem[] items) {
        itemContainer.removeAllViews();

        if (items == null) {
            return;
        }

        // The container is as wide as all items put together and as tall as the tallest item.
        // Example: widths 100, 150 and 120 with heights 80, 90 and 60 give 370 by 90.
        int buttonHeight = 0;
        int totalWidth = 0;
        for (final SlideMenuItem item : items) {
            buttonHeight = Math.max(buttonHeight, item.scaledHeight);
            totalWidth += item.scaledWidth;
        }

        final ViewGroup.LayoutParams size = itemContainer.getLayoutParams();
        size.width = totalWidth;
        size.height = buttonHeight;
        this.itemContainer.setLayoutParams(size);

        for (final SlideMenuItem item : items) {
            final ImageButton button = new ImageButton(getContext());
            button.setTag(item);
            button.setBackground(null);
            button.setPadding(0, 0, 0, 0);
            button.setImageDrawable(item.imageDrawable);
            // Every button takes the shared height of 90 in the example, so shorter images are
            // stretched by FIT_XY.
            button.setLayoutParams(new ViewGroup.LayoutParams(item.scaledWidth, buttonHeight));
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            button.setOnClickListener(view -> {
                if (view instanceof ImageButton) {
                    onButtonClick((ImageButton) view);
                }
            });

            this.itemContainer.addView(button);
        }
    }
}
