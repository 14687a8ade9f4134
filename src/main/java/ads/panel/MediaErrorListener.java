package ads.panel;

import android.media.MediaPlayer;

/**
 * Forwards playback errors to the player's listener when one is set.
 */
class MediaErrorListener implements MediaPlayer.OnErrorListener {
    final VideoPlayer owner;

    MediaErrorListener(VideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (owner.listener == null) {
            return false;
        }

        owner.listener.onError(mp, what, extra);

        // Always returns false, so MediaPlayer still calls its completion listener after an error.
        return false;
    }
}
