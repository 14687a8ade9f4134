/*
 * Runs once the MediaPlayer is prepared. It flags the VideoPlayer as prepared, starts a
 * DurationPoller, seeks back to the saved position, reports the remaining seconds to the time
 * listener, and finally notifies the playback listener.
 */
package ads.panel;

import android.media.MediaPlayer;

import ads.util.MathHelper;

class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoPlayer owner;

    MediaPreparedListener(VideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        owner.prepared = true;

        // The duration is polled asynchronously, so the value read below comes from the prepared
        // player directly.
        new DurationPoller(this).execute(new MediaPlayer[]{mp});

        // lastPosition is aligned with the resume point before seeking.
        owner.lastPosition = owner.position;

        // Position 0 means start from the beginning, so no seek is issued. Positions are in
        // milliseconds.
        if(owner.position != 0){
            owner.player.seekTo((int) owner.position);
        }

        double newDuration = MathHelper.divide(mp.getDuration(), 1000.0);
        double newPosition = MathHelper.divide(owner.position, 1000.0);

        if (owner.timeListener != null) {
            // Example: a duration of 30500 ms and a position of 12000 ms give 30.5 − 12.0 = 18.5,
            // which the int cast truncates to 18 seconds remaining.
            owner.timeListener.onDuration((int) MathHelper.subtract(newDuration, newPosition));
        }

        if (owner.listener == null) {
            return;
        }

        // The playback listener runs last, after the seek request and the time report.
        owner.listener.onPrepared();
    }
}
