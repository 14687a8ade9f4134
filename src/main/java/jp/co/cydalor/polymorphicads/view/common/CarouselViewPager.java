/*
 * A ViewPager built in code for a list of popup ad entries. It takes its id and a page width from
 * resources looked up by name. It sizes itself to one page width per entry, capped at the display
 * width, and places itself below the header container. canScroll is overridden so that WebView
 * children are never treated as scrollable.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import app.ad.popup.AdPopupInfo;

import java.util.List;

public class CarouselViewPager extends ViewPager {

    private int resizedWidth;

    public CarouselViewPager(Context context, List<AdPopupInfo> infoList) {
        super(context);

        // getIdentifier returns 0 when the app package has no id of that name, and the pager then
        // gets id 0.
        int viewPagerId = getResources().getIdentifier("carousel_view_pager", "id", getContext().getPackageName());
        setId(viewPagerId);

        setupLayout(infoList);
    }

    private void setupLayout(List<AdPopupInfo> infoList) {
        int headerId = getResources().getIdentifier("carousel_header_container", "id", getContext().getPackageName());

        // 横幅の調整
        int neededWidth = calculateWidth(infoList.size());
        int screenWidth = getDisplayWidth();
        // For a 300px page width and 3 entries the width is 900 on a 1080px display, while 5
        // entries give 1500, which is capped to 1080. An empty list gives 0.
        resizedWidth = Math.min(neededWidth, screenWidth);

        // The BELOW rule only takes effect when the parent is a RelativeLayout that holds the
        // header view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(resizedWidth, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, headerId);
        setLayoutParams(params);
    }

    /**
     * WebViewの場合はスクロール不可として扱う
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning false lets the pager take a drag over a WebView as a page swipe instead of
        // leaving it to the WebView.
        if (v instanceof WebView) {
            return false;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    // リサイズされた横幅
    public int getResizedWidth() {
        // The width is fixed once in setupLayout during construction.
        return resizedWidth;
    }

    // 定義されたサイズから計算した横幅
    private int calculateWidth(int pageCount) {
        int pageWidthId = getResources().getIdentifier("carousel_page_width", "dimen", getContext().getPackageName());
        int dimen = getResources().getDimensionPixelSize(pageWidthId);
        return dimen * pageCount;
    }

    // 画面の幅を取得
    private int getDisplayWidth() {
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
