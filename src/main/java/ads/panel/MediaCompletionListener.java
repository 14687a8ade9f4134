/*
 * Handles the end of playback. It marks the VideoPlayer as locked, stops its timer, notifies its
 * listener, and then sends a COMPLETE_PLAY_MOVIE event with the player's URL.
 */
package ads.panel;

import android.media.MediaPlayer;

import ad.control.AdEventDispatcher;

class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoPlayer owner;

    MediaCompletionListener(VideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The lock and the timer stop happen before the listener check, so they apply even when
        // nobody listens.
        owner.locked = true;
        owner.timer.stop();

        if (owner.listener == null) {
            return;
        }

        // The completion event is sent only when a listener exists, and only after the listener
        // has run.
        owner.listener.onComplete();

        // 動画の再生完了イベントを送る
        AdEventDispatcher.sendEvent(owner.context, AdEventDispatcher.EventType.COMPLETE_PLAY_MOVIE, owner.url);
    }
}
