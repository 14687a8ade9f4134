/*
 * Plays a video onto a SurfaceTexture from a file stream or a URL and reports playback to optional
 * listeners. Construction builds a MediaPlayer that starts silent and prepares asynchronously.
 * play, pause and resume first check for a player, the prepared flag and the locked flag, and
 * return early if any check fails. While playing, a ProgressTimer calls onTick every 100 ms to
 * sample the position and compute progress and whole seconds elapsed and remaining. stop releases
 * the player and stops the timer, after which those playback methods return early because the
 * player is gone.
 */
package ads.panel;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import ads.util.MathHelper;
import ads.util.PolyLogger;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Video Player
 */

public class VideoPlayer implements ProgressTimer.TimerCallback {
    /** Listener interface */
    public interface PlayerListener {
        void onPrepared();
        void onError(MediaPlayer mp, int what, int extra);
        void onProgress(double progressInPercents);
        void onComplete();
        void onStart();
    }

    public interface TimeListener {
        void onTime(int seconds);
        void onDuration(int seconds);
    }

    /**
     * Ticks every 100 ms while playing and calls back into onTick.
     */
    ProgressTimer timer;
    /** Player */
    MediaPlayer player;
    /** URL */
    String url;
    /** Position */
    double position;
    /**
     * Expected in milliseconds, like position, since onTick divides both by 1000 to get seconds.
     */
    double duration;
    /** Context */
    Context context;
    /** Listeners */
    PlayerListener listener;
    TimeListener timeListener;
    /** Is prepared */
    boolean prepared;
    /** Is locked to play */
    boolean locked;
    /** Is muted */
    private boolean muted;
    /** Whether the start of playback has already been reported */
    private boolean notified;
    /** Used to determine: video really just start playing */
    double lastPosition;

    private VideoPlayer(Context context) {
        timer = new ProgressTimer(this);
        this.context = context;
        this.prepared = false;
        this.muted = false;
        this.locked = false;
    }

    /**
     * Constructor
     * @param context - context
     * @param stream - file stream to play
     * @param surfaceTexture - texture to render on
     * @param url - url
     */
    public VideoPlayer(Context context, FileInputStream stream, SurfaceTexture surfaceTexture,
                       String url) {
        this(context);
        // Without a texture no player is created, so player stays null and every playback method
        // returns early.
        if (surfaceTexture == null) {
            return;
        }

        this.player = prepare(stream, new Surface(surfaceTexture), false);
        this.url = url;
    }

    public VideoPlayer(Context context, FileInputStream stream, SurfaceTexture surfaceTexture,
                       String url, boolean repeat) {
        this(context);
        if (surfaceTexture == null) {
            return;
        }

        this.player = prepare(stream, new Surface(surfaceTexture), repeat);
        this.url = url;
    }

    /**
     * Constructor
     * @param context - context
     * @param playUrl - address to play from
     * @param surfaceTexture - texture to render on
     * @param url - url
     */
    public VideoPlayer(Context context, String playUrl, SurfaceTexture surfaceTexture,
                       String url) {
        this(context);

        if (surfaceTexture == null) {
            return;
        }

        this.player = prepareUri(playUrl, new Surface(surfaceTexture), false);
        this.url = url;
    }

    /**
     *
     * @param stream - file stream
     * @param surface - render surface
     * @param repeat - repeat
     * @return new media player
     */
    private MediaPlayer prepare(FileInputStream stream, Surface surface, boolean repeat) {
        // Releasing any earlier player first keeps at most one MediaPlayer per instance.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        MediaPlayer player = createPlayer();

        try {
            player.setLooping(repeat);

            player.setDataSource(stream.getFD());
            player.setSurface(surface);
            // prepareAsync returns at once; readiness arrives later through the prepared listener
            // set in createPlayer.
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            int message = context.getResources().
                    getIdentifier("error_init_media_player", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, message);
            PolyLogger.logError(context, e.getMessage());
        } catch (IOException e) {
            int message = context.getResources().
                    getIdentifier("error_init_media_player", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, message);

            e.printStackTrace();
        }

        // The player is returned even after a logged setup failure, so hasPlayer is true even if
        // the player never becomes prepared.
        return player;
    }

    private MediaPlayer prepareUri(String uri, Surface surface, boolean repeat) {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        MediaPlayer player = createPlayer();

        try {
            // Before Lollipop, UrlCompat replaces every "https" substring with "http"; on newer
            // versions the URL passes through unchanged.
            String compatibleUrl = UrlCompat.toCompatibleUrl(uri);
            player.setLooping(repeat);

            player.setDataSource(context, Uri.parse(compatibleUrl));
            player.setSurface(surface);
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            int message = context.getResources().
                    getIdentifier("error_init_media_player", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, message);
            PolyLogger.logError(context, e.getMessage());
        } catch (IOException e) {
            int message = context.getResources().
                    getIdentifier("error_init_media_player", "string", context.getPackageName());
            PolyLogger.logErrorResource(context, message);

            e.printStackTrace();
        }

        return player;
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        // The error, prepared and completion listeners each hold this instance, which is how
        // asynchronous player events reach it.
        player.setOnErrorListener(new MediaErrorListener(this));
        player.setOnPreparedListener(new MediaPreparedListener(this));
        player.setOnCompletionListener(new MediaCompletionListener(this));
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Volume starts at zero on both channels, so playback begins silent.
        player.setVolume(0.0f, 0.0f);
        return player;
    }

    private boolean hasPlayer() {
        return (player != null);
    }

    /** Get position */
    public double getPosition() {
        return this.position;
    }

    /** Set position */
    public void setPosition(double position) {
        this.position = position;

        if (player == null) {
            return;
        }

        // A position of zero skips the seek; other values are truncated to whole milliseconds, so
        // 1500.7 seeks to 1500.
        if (this.position != 0) {
            int currentPosition = (int)this.position;
            this.player.seekTo(currentPosition);
        }
    }

    /**
     * Set video surface
     * @param surface - surface to render
     */
    public void setSurface(Surface surface) {
        if (player == null) {
            return;
        }

        player.setSurface(surface);
    }

    /**
     * Set player listener
     * @param value - listener
     */
    public void setListener(PlayerListener value) {
        this.listener = value;
    }

    public void setTimeListener(TimeListener value) {
        this.timeListener = value;
    }

    /** Play */
    public void play() {
        if (!hasPlayer()) {
            return;
        }

        // Because preparation is asynchronous, calling play right after construction does nothing
        // until prepared becomes true.
        if (!this.prepared) {
            return;
        }

        if (locked) {
            return;
        }

        if (player.isPlaying()) {
            return;
        }

        // Clearing notified lets a later tick report onStart again once the position is seen to
        // move.
        this.notified = false;
        player.start();
        timer.start();
    }

    @Override
    public void onTick(double value) {
        if (!hasPlayer()) {
            timer.stop();
            return;
        }

        this.position = player.getCurrentPosition();

        // onStart fires at most once per play call, on the first tick whose position differs from
        // lastPosition.
        if (!this.notified && lastPosition != this.position && this.listener != null) {
            this.notified = true;
            this.listener.onStart();
        }

        if (listener != null) {
            // Progress is position over duration, so 4500 of 9000 ms gives 0.5.
            double percents = MathHelper.divide(this.position, this.duration);
            listener.onProgress(percents);
        }

        if (timeListener == null) {
            return;
        }

        // Example: a duration of 9800 and a position of 4500 give 9.8 and 4.5 seconds, so onTime
        // gets 4 and onDuration gets 5 after truncation; max keeps the remainder from going below
        // zero.
        double runningTime = MathHelper.divide(this.duration, 1000);
        double currentTime = MathHelper.divide(this.position, 1000);
        double remainingTime =  MathHelper.subtract(runningTime, currentTime);
        int remainingTimeRounded = (int)Math.max(0, remainingTime);
        int currentTimeRounded = (int)(currentTime);
        timeListener.onTime(currentTimeRounded);
        timeListener.onDuration(remainingTimeRounded);
    }

    /** Pause */
    public void pause() {
        if (!hasPlayer()) {
            return;
        }

        if (!this.prepared) {
            return;
        }

        if (locked) {
            return;
        }

        if (!player.isPlaying()) {
            return;
        }

        player.pause();
        // Pausing the timer stops ticks, so no progress is reported while playback is paused.
        timer.pause();
    }

    /** Resume */
    public void resume() {
        if (!hasPlayer()) {
            return;
        }

        if (!this.prepared) {
            return;
        }

        if (locked) {
            return;
        }

        if (player.isPlaying()) {
            return;
        }

        // Unlike play, resume does not reset notified, so onStart is not reported again.
        player.start();
        timer.start();
    }

    /** Mute / Unmute */
    public boolean toggleMute() {
        // Returns the new muted state after flipping it; the volume is applied only if a player
        // exists.
        this.muted = !this.muted;

        if (hasPlayer()) {
            this.player.setVolume((this.muted ? 1.0f : 0.0f), (this.muted ? 1.0f : 0.0f));
        }

        return muted;
    }

    /** Stop */
    public void stop() {
        // prepared is cleared before the player check, so play and pause refuse to act even when
        // there was no player.
        this.prepared = false;

        if (!hasPlayer()) {
            return;
        }

        // Only a playing player is stopped; release then frees it whatever its state, and nulling
        // the field makes later calls see no player.
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        this.player = null;
        // Stopping the timer posts a stop message, which clears pending ticks once the handler
        // processes it.
        this.timer.stop();
    }

}
