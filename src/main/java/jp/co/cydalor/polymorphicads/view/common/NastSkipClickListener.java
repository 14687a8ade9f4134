/*
 * Reports any click as the Nast view's onAdClosed callback and does nothing while that callback is
 * null.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.View;

/**
 * Nastのスキップボタンクリックリスナ
 */
class NastSkipClickListener implements View.OnClickListener {

    // Nastビュー
    final FSNastView nastView;

    // コンストラクタ
    NastSkipClickListener(FSNastView view) {
        nastView = view;
    }

    // ハンドラ
    @Override
    public void onClick(View v) {
        if (nastView.callback == null) {
            return;
        }
        nastView.callback.onAdClosed();
    }
}
