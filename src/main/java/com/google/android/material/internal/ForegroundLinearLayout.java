/*
 * Draws a foreground drawable on top of a LinearLayoutCompat's children. The constructor reads the
 * gravity, the drawable and the inside-padding flag from styled attributes, and setForeground and
 * setForegroundGravity change them later. onLayout and onSizeChanged mark the foreground bounds
 * stale. draw recomputes them with Gravity.apply only then, after the children are drawn, and
 * paints the drawable last. State, hotspot and jump calls are passed on so the drawable follows
 * the view's pressed and focus states.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {
	private Drawable foreground;
	private final Rect selfBounds;
	private final Rect overlayBounds;
	private int foregroundGravity;
	protected boolean foregroundInsidePadding;
	/**
	 * Set by layout and size changes and cleared by draw once the bounds are recomputed.
	 */
	boolean foregroundBoundsChanged;

	public ForegroundLinearLayout(Context paramContext) {
		this(paramContext, null);
	}

	public ForegroundLinearLayout(Context paramContext, AttributeSet paramAttributeSet) {
		this(paramContext, paramAttributeSet, 0);
	}

	public ForegroundLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		selfBounds = new Rect();
		overlayBounds = new Rect();
		// With no styled gravity the foreground stretches over the whole bounds.
		foregroundGravity = Gravity.FILL;
		foregroundInsidePadding = true;
		foregroundBoundsChanged = false;
		TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLinearLayout, defStyle, 0);
		foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
		Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
		if (d != null) {
			setForeground(d);
		}
		// Read after setForeground, whose bounds are not used until the next draw.
		foregroundInsidePadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
		// The TypedArray is returned to its pool once every attribute is read and must not be used
		// afterwards.
		a.recycle();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Drawable foreground = this.foreground;
		if (foreground != null) {
			// Bounds are rebuilt only after a layout or size change, not on every frame.
			if (foregroundBoundsChanged) {
				foregroundBoundsChanged = false;
				Rect localRect1 = selfBounds;
				Rect localRect2 = overlayBounds;
				int i = getRight() - getLeft();
				int j = getBottom() - getTop();
				// True uses the full view area; false insets the padding. Example: a 200x100 view
				// with padding 10 on every side and the flag false gives (10,10,190,90), which
				// FILL gravity passes on unchanged.
				if (foregroundInsidePadding) {
					localRect1.set(0, 0, i, j);
				} else {
					localRect1.set(getPaddingLeft(), getPaddingTop(), i - getPaddingRight(), j - getPaddingBottom());
				}
				// Places a box of the drawable's intrinsic size inside the first rect by gravity
				// and writes the result into the second.
				Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), localRect1, localRect2);
				foreground.setBounds(localRect2);
			}
			foreground.draw(canvas);
		}
	}

	@Override
	@TargetApi(21)
	public void drawableHotspotChanged(float paramFloat1, float paramFloat2) {
		super.drawableHotspotChanged(paramFloat1, paramFloat2);
		if (this.foreground != null)
			this.foreground.setHotspot(paramFloat1, paramFloat2);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful drawable needs the view's pressed or focused state copied into it.
		if ((this.foreground != null) && (this.foreground.isStateful()))
			this.foreground.setState(getDrawableState());
	}

	@Override
	public Drawable getForeground() {
		return this.foreground;
	}

	@Override
	public int getForegroundGravity() {
		return this.foregroundGravity;
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (foreground != null)
			foreground.jumpToCurrentState();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// OR keeps a change that onSizeChanged has already flagged until draw uses it.
		this.foregroundBoundsChanged = (changed | this.foregroundBoundsChanged);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.foregroundBoundsChanged = true;
	}

	@Override
	public void setForeground(Drawable drawable) {
		Drawable localDrawable = foreground;
		// Setting the same drawable again does nothing, so it keeps its callback and is not
		// re-laid out.
		if (localDrawable != drawable) {
			Rect localRect = null;
			if (localDrawable != null) {
				foreground.setCallback(null);
				// The old drawable must stop calling back into this view and drop its scheduled
				// frames.
				unscheduleDrawable(foreground);
			}
			foreground = drawable;
			if (drawable != null) {
				// A ViewGroup skips draw by default, so it is turned back on while a foreground
				// exists and off again when it is removed.
				setWillNotDraw(false);
				// Together with verifyDrawable, the callback lets the drawable invalidate this
				// view.
				drawable.setCallback(this);
				if (drawable.isStateful())
					drawable.setState(getDrawableState());
				if (foregroundGravity == Gravity.FILL) {
					localRect = new Rect();
					drawable.getPadding(localRect);
				}
			} else {
				setWillNotDraw(true);
			}
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void setForegroundGravity(int foregroundGravity) {
		if (this.foregroundGravity != foregroundGravity) {
			// With no horizontal gravity, START is added.
			if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & foregroundGravity) == 0)
				foregroundGravity |= Gravity.START;
			// With no vertical gravity, TOP is added.
			if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
				foregroundGravity |= Gravity.TOP;
			this.foregroundGravity = foregroundGravity;
			if ((this.foregroundGravity == Gravity.FILL) && (this.foreground != null)) {
				Rect localRect = new Rect();
				this.foreground.getPadding(localRect);
			}
			requestLayout();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets invalidations and scheduled animation frames from the foreground reach this view.
		return (super.verifyDrawable(who)) || (who == foreground);
	}
}
