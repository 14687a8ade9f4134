/*
 * A WebView that measures itself as a square and consumes every touch sent to it. Its side follows
 * the measured width when the tag is "width" and the height otherwise.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class FSSquareWebView extends WebView implements View.OnTouchListener {

    /**
     * The one-argument constructor leaves this false and installs no touch listener.
     */
    private boolean matchWidth;

    // コンストラクタ
    public FSSquareWebView(Context context) {
        super(context);
    }

    // コンストラクタ
    public FSSquareWebView(Context context, AttributeSet set) {
        super(context, set);

        matchWidth = getTag().equals("width");
        setOnTouchListener(this);
    }

    // サイズを調整する
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For a measured 720x400, a "width" tag gives 720x720 and any other tag gives 400x400.
        int calculated = matchWidth ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(calculated, calculated);
    }

    // タッチイベントハンドラ
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // タッチイベントを全て消費する
        return true;
    }
}
