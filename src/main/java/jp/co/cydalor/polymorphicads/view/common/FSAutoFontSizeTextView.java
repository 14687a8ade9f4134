/*
 * Sizes its text to fit the view and stays invisible until that is done. Resizing runs only after
 * setTextWithResize turns it on, and then happens on each measure pass. Each pass tries candidate
 * sizes on the private Paint, which serves only as a scratch measurer, then applies the result in
 * pixels and shows the view.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * ビューの大きさに合わせてフォントサイズを自動調整するTextView。
 */
public class FSAutoFontSizeTextView extends TextView {

    private boolean autoResizeEnabled = false;
    private Paint paint = new Paint();

    public FSAutoFontSizeTextView(Context context) {
        this(context, null);
    }

    public FSAutoFontSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // サイズ調整が終わるまで非表示にしておく
        setVisibility(INVISIBLE);
    }

    /** 横幅を返す */
    private float measureWidth(float textSize) {
        paint.setTextSize(textSize);
        return paint.measureText(getText().toString());
    }

    /** ビューの大きさに合わせてテキストサイズを調整する */
    private void fitTextSize(int viewWidth, int viewHeight) {
        if (!autoResizeEnabled) {
            return;
        }
        // サイズ最小値
        int size = 1;

        // 幅・高さともにビューの8割に収まる最大のサイズを探す
        while (viewWidth * 0.8f > measureWidth(size) &&
                viewHeight * 0.8f > measureHeight(size)) {
            size += 1;
        }

        // テキストサイズを適応
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 1);

        //　テキストサイズを設定した後、このTextViewを表示させる。
        setVisibility(VISIBLE);
    }

    /** 縦幅を返す */
    private float measureHeight(float textSize) {

        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();

        return fm.bottom - fm.top;
    }


    /** 計測時にテキストサイズを調整する */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from getWidth/getHeight, which is the size of the last layout rather than
        // the incoming measure specs, and it is set before super measures with the new text size.
        fitTextSize(getWidth(), getHeight());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** テキストをセットしてリサイズを有効にする */
    public void setTextWithResize(String text) {
        // The flag must be set before setText, so that the measure pass the new text triggers
        // already resizes.
        autoResizeEnabled = true;

        setText(text);

        // すぐに描画しないと、サイズのトリックが動かないので、invalidateで再描画
        invalidate();
    }

}
