/*
 * Turns any click into the movie view's onMovieStopped callback and does nothing while that
 * callback is null.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.View;

/**
 * ムービー用のリプレイボタンクリックリスナ
 */
class MovieReplayClickListener implements View.OnClickListener {

    // ムービービュー
    final FSMovieView movieView;

    // コンストラクタ
    MovieReplayClickListener(FSMovieView view) {
        movieView = view;
    }

    // ハンドラ
    @Override
    public void onClick(View v) {
        if (movieView.callback == null) {
            return;
        }
        movieView.callback.onMovieStopped();
    }
}
