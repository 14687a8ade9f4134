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

        // The completion listener does not run after a handled error, so its timer is stopped here.
        owner.timer.stop();
        owner.listener.onError(mp, what, extra);

        // Returns true once the listener has handled the error, so MediaPlayer does not call its completion listener.
        return true;
    }
}
