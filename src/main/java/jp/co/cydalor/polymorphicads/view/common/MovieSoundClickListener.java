/*
 * Toggles the movie player's mute state on each click, swaps the sound button's icon and reports
 * the new state to the movie view's callback. Resource ids are resolved by name in the movie
 * view's package, and the button is looked up in the container given at construction.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.View;
import android.widget.ImageButton;

/**
 * ムービー用のサウンドボタンクリックリスナ
 */
class MovieSoundClickListener implements View.OnClickListener {

    // ムービービュー
    final FSMovieView movieView;
    // 親ビュー
    final View container;

    // コンストラクタ
    MovieSoundClickListener(FSMovieView view, View publicContainer) {
        movieView = view;
        container = publicContainer;
    }

    // ハンドラ
    @Override
    public void onClick(View v) {
        // With no player, a click changes neither the icon nor the callback.
        if (movieView.player == null) {
            return;
        }

        int imageButtonId = movieView.getResources().getIdentifier("movie_view_sound_button", "id", movieView.context.getPackageName());
        int soundOnIconId = movieView.getResources().getIdentifier("fsad_movie_volume_on_icon", "drawable", movieView.context.getPackageName());
        int soundOffIconId = movieView.getResources().getIdentifier("fsad_movie_volume_off_icon", "drawable", movieView.context.getPackageName());

        boolean muted = movieView.player.toggleMute();
        ImageButton imageButton = container.findViewById(imageButtonId);
        // When toggleMute returns true the volume-on icon is shown, and when it returns false the
        // volume-off icon is shown.
        imageButton.setImageResource(!muted ? soundOffIconId : soundOnIconId);

        if (movieView.callback == null) {
            return;
        }
        // The callback receives the same mute value, after the icon has been updated.
        movieView.callback.onSoundChanged(muted);
    }
}
