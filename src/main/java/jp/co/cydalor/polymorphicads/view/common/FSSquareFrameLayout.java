package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FSSquareFrameLayout extends FrameLayout implements View.OnTouchListener {

    private boolean matchWidth;

    // コンストラクタ
    public FSSquareFrameLayout(Context context) {
        this(context, null);
    }

    // コンストラクタ
    public FSSquareFrameLayout(Context context, AttributeSet set) {
        super(context, set);

        // The layout may set a tag on this view, else getTag() is null here; the tag "width" makes
        // the square follow the width, anything else (or no tag) the height.
        matchWidth = "width".equals(getTag());
        setOnTouchListener(this);
    }

    // サイズを調整する
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure normally first, then force both sides to the chosen one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int calculated = matchWidth ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(calculated, calculated);
    }

    // タッチイベントハンドラ
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the view with this id are left unconsumed; all others are consumed.
        return v.getId() != getResources().getIdentifier("info_icon_view", "id", getContext().getPackageName());
    }
}
