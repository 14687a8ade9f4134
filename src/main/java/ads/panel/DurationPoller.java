/*
 * Polls a MediaPlayer's duration on a background thread until it is nonzero or the try limit is
 * passed, then stores it on the VideoPlayer reached through the MediaPreparedListener that started
 * it. The class extends raw AsyncTask, so doInBackground casts its Object array.
 */
package ads.panel;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.SystemClock;

class DurationPoller extends AsyncTask {
    final MediaPreparedListener owner;

    DurationPoller(MediaPreparedListener owner) {
        this.owner = owner;
    }

    protected Double pollDuration(MediaPlayer... args) {
        Double discoveredDuration = 0.0;
        int currentTryTime = 0;
        // The loop allows tries 0 through 10000, which is at most 10001 reads. At about 100 ms
        // each, that is roughly 1000 seconds before 0.0 is returned.
        int limitTryTime = 10000;

        // Any nonzero value ends the loop. A duration of -1 is therefore returned as -1.0 at once.
        while (discoveredDuration == 0.0 && currentTryTime <= limitTryTime) {
            try {
                discoveredDuration = Double.valueOf(args[0].getDuration());
                // An IllegalStateException is counted and waited out in its own handler.
                currentTryTime += 1;
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // do nothing
            } catch (IllegalStateException e) {
                currentTryTime += 1;
                SystemClock.sleep(100);
            }
        }

        return discoveredDuration;
    }

    protected void onDurationReady(Double pollDuration) {
        super.onPostExecute(pollDuration);

        // The result is written on the main thread after onPrepared has finished. Code that reads
        // duration before then sees its earlier value.
        owner.owner.duration = pollDuration;
    }

    @Override
    protected Object doInBackground(Object[] mediaPlayers) {
        // The cast succeeds only when the caller passed a MediaPlayer[] as the params array
        // itself, as MediaPreparedListener does.
        return pollDuration((MediaPlayer[]) mediaPlayers);
    }

    @Override
    protected void onPostExecute(Object pollDuration) {
        onDurationReady((Double) pollDuration);
    }
}
