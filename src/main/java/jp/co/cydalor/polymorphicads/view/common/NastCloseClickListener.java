/*
 * Reports any click as the Nast view's onBannerClicked callback and does nothing while that
 * callback is null.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.View;

/**
 * Nastのクローズボタンクリックリスナ
 */
class NastCloseClickListener implements View.OnClickListener {

    // Nastビュー
    final FSNastView nastView;

    // コンストラクタ
    NastCloseClickListener(FSNastView view) {
        nastView = view;
    }

    // ハンドラ
    @Override
    public void onClick(View v) {
        if (nastView.callback == null) {
            return;
        }
        nastView.callback.onBannerClicked();
    }
}
