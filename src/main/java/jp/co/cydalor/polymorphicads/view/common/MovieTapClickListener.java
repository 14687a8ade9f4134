package jp.co.cydalor.polymorphicads.view.common;

import android.view.View;

/**
 * ムービー用のタップクリックリスナ
 */
class MovieTapClickListener implements View.OnClickListener {

    // ムービービュー
    final FSMovieView movieView;

    // コンストラクタ
    MovieTapClickListener(FSMovieView view) {
        movieView = view;
    }

    // ハンドラ
    @Override
    public void onClick(View v) {
        // Taps do nothing while the full movie is playing or before any remaining-time text has
        // arrived.
        if (movieView.playFullMovie) {
            return;
        }
        if (movieView.lastDurationText == null) {
            return;
        }
        // The ad link is not opened if the text is not an integer.
        try {
            Integer.valueOf(movieView.lastDurationText).intValue();
        } catch (NumberFormatException e) {
            return;
        }
        movieView.handleClick(v);
    }
}
