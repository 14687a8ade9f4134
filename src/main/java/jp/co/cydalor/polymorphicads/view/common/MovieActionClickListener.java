/*
 * Turns any click into the movie view's onCountdownStopped callback and does nothing while that
 * callback is null.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.View;

/**
 * ムービー用のアクションボタンクリックリスナ
 */
class MovieActionClickListener implements View.OnClickListener {

    // ムービービュー
    final FSMovieView movieView;

    // コンストラクタ
    MovieActionClickListener(FSMovieView view) {
        movieView = view;
    }

    // ハンドラ
    @Override
    public void onClick(View v) {
        if (movieView.callback == null) {
            return;
        }
        movieView.callback.onCountdownStopped();
    }
}
