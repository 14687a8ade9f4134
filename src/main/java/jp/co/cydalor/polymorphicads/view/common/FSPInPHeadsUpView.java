/*
 * A heads-up panel built on AbstractScrollLayout that turns touches into HeadsUpCallback events. A
 * single tap reports onHeadsUpTapped. Lifting a finger posts message 4002 through a
 * DelayedMessenger, delayed by an integer resource. handleMessage acts as the messenger's
 * callback: message 4000 runs onRetry, and 4003 clears dragging and reports onHeadsUpClosed.
 * Scroll and fling handlers return false.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import ad.control.DelayedMessenger;
import ad.fullscreen.view.BaseAdView;
import app.ad.popup.AdPopupInfo;
import ads.ui.IntegerResources;

public class FSPInPHeadsUpView extends AbstractScrollLayout implements DelayedMessenger.MessageCallback{
    private Point touchPoint;
    private boolean dragging;

	private BaseAdView parentView;
	private DelayedMessenger messageHandler;
	private HeadsUpCallback callback;

    private AdPopupInfo ad;

	public FSPInPHeadsUpView(Context context) {
		this(context, null);
	}

	public FSPInPHeadsUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.touchPoint = new Point();
		this.messageHandler = new DelayedMessenger(this);
        this.dragging = false;
	}

    @Override
    public void computeScroll() {

    }

    @Override
    boolean handleScroll(float distX, float distY) {

		if(this.dragging){
		}
        return false;
    }

    @Override
    boolean handleFling(float velX, float velY) {

		if(this.dragging){
		}
        return false;
    }

	private Point getDisplaySize(){
		WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

    /**
     * The delayed message is posted alongside the base class's own touch handling, not in place of
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		int eventType = event.getAction();
		if(eventType == MotionEvent.ACTION_UP){
			this.messageHandler.sendMessage(4002, getResources().getInteger(IntegerResources.common_retry_duration_milli_sec), this);
		}
		return super.onTouchEvent(event);
    }
    
    private void onRetry() {

    }

	/**
	 * Ignores messages whose obj is not an FSPInPHeadsUpView. Codes other than 4000 and 4003 fall
	 * through, and every path returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		if ((msg.obj instanceof FSPInPHeadsUpView) == false){
			return false;
		}

		switch (msg.what) {
		case 4000:
            onRetry();
			break;

		case 4003:
            this.dragging = false;
			// dragging is cleared even when no callback is set.
			if(this.callback == null)
				return false;
			this.callback.onHeadsUpClosed();
			break;
		}

		return false;
	}

	/**
	 * Returns false whether or not a callback was notified.
	 */
	@Override
	boolean handleSingleTap() {

		if(this.callback != null)
			this.callback.onHeadsUpTapped();
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

    public void setAd(AdPopupInfo ad) {
        this.ad = ad;
    }

	public void setCallback(HeadsUpCallback callback) {
		this.callback = callback;
	}

	public void setParentView(BaseAdView parentView) {
		this.parentView = parentView;
	}

	public interface HeadsUpCallback{
		void onHeadsUpClosed();
		void onHeadsUpTapped();
	}
}
