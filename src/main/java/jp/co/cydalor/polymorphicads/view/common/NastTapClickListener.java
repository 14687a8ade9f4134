/*
 * Passes the URL of the Nast view's action data to onLinkOpened on any click; a null nastData or a
 * null callback makes the click do nothing.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.View;

/**
 * Nastのタップクリックリスナ
 */
class NastTapClickListener implements View.OnClickListener {

    // Nastビュー
    final FSNastView nastView;

    // コンストラクタ
    NastTapClickListener(FSNastView view) {
        nastView = view;
    }

    // ハンドラ
    @Override
    public void onClick(View v) {
        if (nastView.nastData == null) {
            return;
        }
        if (nastView.callback == null) {
            return;
        }
        nastView.callback.onLinkOpened(nastView.nastData.action.url);
    }
}
