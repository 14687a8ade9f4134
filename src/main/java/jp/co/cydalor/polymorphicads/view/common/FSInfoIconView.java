/*
 * An info icon that slides between a tucked position and an open end position under
 * InfoIconScroller. The view's tag picks which way it opens and which layout is inflated. Codes
 * 2000–2003 are queued through controller.sendMessage and handled in handleMessage. On attach the
 * icon slides out. The first tap wakes it, sliding it in and scheduling an automatic slide after
 * auto_scroll_icon_duration_milli_sec. A tap while it sits at the end position slides it and opens
 * the info URL. Taps are ignored while an animation runs.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.ad.enums.WebResource;
import ad.control.DelayedMessenger;
import ad.control.view.InfoIconScroller;
import ads.panel.UrlLauncher;

public class FSInfoIconView extends RelativeLayout
        implements View.OnClickListener, DelayedMessenger.MessageCallback {

    /**
     * These ids are static, so they are resolved once on the first construction and shared by
     * every instance. autoScrollDurationId being 0 means the lookup has not happened yet.
     */
    private static int openToLeftLayout;
    private static int openToRightLayout;
    private static int autoScrollDurationId;

    private InfoIconScroller controller;

    public FSInfoIconView(Context context) {
        this(context, null);
    }

    public FSInfoIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 開く方向をTagで取得
        boolean openedToLeft = "toLeft".equals(getTag());

        if (autoScrollDurationId == 0) {
            autoScrollDurationId = getResources().getIdentifier("auto_scroll_icon_duration_milli_sec", "integer",
                    getContext().getPackageName());

            openToLeftLayout = getResources().getIdentifier("fsad_info_icon_open_to_left_layout", "layout", context.getPackageName());
            openToRightLayout = getResources().getIdentifier("fsad_info_icon_open_to_right_layout", "layout", context.getPackageName());
        }

        // スクローラー/ハンドラーの生成
        controller = new InfoIconScroller(context, this, openedToLeft);

        // レイアウトのセット/その方向に応じて
        int layoutId = openedToLeft ? openToLeftLayout : openToRightLayout;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layoutId, this);

        // クリックイベントのセット
        setOnClickListener(this);
    }

    /** スクローラーのstepにあたる */
    @Override
    public void computeScroll() {
        controller.computeScroll(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (! (msg.obj instanceof FSInfoIconView)) {
            return false;
        }

        FSInfoIconView view = (FSInfoIconView)msg.obj;

        switch (msg.what) {
            case 2000:
                controller.slideOut(view);
                break;
            case 2001:
                // 起床
                controller.slideIn(view);
                // The automatic slide is scheduled only after a wake, using the cached duration
                // id.
                controller.sendMessage(2003,
                        getResources().getInteger(autoScrollDurationId),
                        view);
                break;
            case 2003:
                // 自動スライドインイベント。
                // 端の位置にいて、動作中でない場合のみ処理を継続
                if (!controller.isAtEndPosition()) {
                    return false;
                }
                if (controller.isAnimating()) {
                    return false;
                }
            // Case 2003 deliberately falls through into 2002 once its checks pass, sharing the
            // slideIn call.
            case 2002:
                controller.slideIn(view);
                break;
            default:
                return false;
        }

        // The method returns true only for the codes it handled.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (controller == null) {
            return;
        }

        controller.sendMessage(2000, this);
    }

    @Override
    public void onClick(View view) {
        // すでに動作中の場合は処理無し
        if (controller.isAnimating()) {
            return;
        }

        // An icon not yet at the end position is woken first; the URL opens only on a tap made
        // while it is already at the end position.
        if (!controller.isAtEndPosition()) {
            // 起床
            controller.sendMessage(2001, this);
            return;
        }

        // すでに起きている場合
        // スライドさせ、クリック時の処理を実行
        controller.sendMessage(2002, this);

        UrlLauncher.open(getContext(), WebResource.INFO_ICON_URL.toUri());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancellation is requested only when the controller reports pending work.
        if (controller.isPending()) {
            controller.cancel();
        }
    }
}
