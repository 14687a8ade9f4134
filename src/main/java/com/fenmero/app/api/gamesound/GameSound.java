package com.fenmero.app.api.gamesound;

import android.content.Context;
import android.media.SoundPool;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.Whitelist;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the sounds of a game page: one background music track (BGM) and any number of sound
 * effects (SE). Each "src" is resolved like other contents URIs and checked against the whitelist
 * names fenmero.gamesound.loadbgm and fenmero.gamesound.loadse. The page plays and stops the
 * track and plays a loaded effect by its src. Everything loaded is released when the API is
 * destroyed.
 */
public class GameSound extends ApiBase {
    private static final String TAG = "Fenmero_" + GameSound.class.getSimpleName();

    private android.media.MediaPlayer bgmPlayer = null;
    private SoundPool soundPool = null;
    /**
     * Keyed by the resolved URI string, so two srcs that resolve to the same URI share one sound.
     */
    private final Map<String, Integer> soundIds = new HashMap<>();

    public GameSound(Context context) {
        super(context);

        registerMethod("loadBGM", (id, args) -> loadBgm(id, args));
        registerMethod("loadSE", (id, args) -> loadSe(id, args));
        registerMethod("playBGM", (id, args) -> playBgm(id, args));
        registerMethod("stopBGM", (id, args) -> stopBgm(id, args));
        registerMethod("playSE", (id, args) -> playSe(id, args));
    }

    /**
     * Prepares the track to loop and replaces any track loaded before.
     */
    private boolean loadBgm(String id, JSONObject args) {
        final Uri uri = resolveSource(id, args, Whitelist.API_GAMESOUND_LOADBGM);
        if (uri == null) {
            return true;
        }

        // The new player is prepared before the lock is taken, so the old track stays in place
        // until the new one is ready; a src that fails leaves the old track loaded.
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.setLooping(true);
            // prepare() is synchronous; for a remote URI it blocks this call until enough data is
            // buffered.
            player.prepare();
        } catch (Exception e) {
            player.release();
            sendEvent(id, "UNKNOWN_ERROR");
            return true;
        }

        synchronized (this) {
            // Releasing the old player stops it; the new player does not start until playBGM.
            if (bgmPlayer != null) {
                bgmPlayer.release();
            }
            bgmPlayer = player;
        }
        reply(id);
        return true;
    }

    /**
     * Loads a local sound file into the sound pool; loading the same src again keeps the first
     * one.
     */
    private boolean loadSe(String id, JSONObject args) {
        final Uri uri = resolveSource(id, args, Whitelist.API_GAMESOUND_LOADSE);
        if (uri == null) {
            return true;
        }
        // The sound pool reads files only, so a remote URI cannot be loaded.
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            sendEvent(id, "UNKNOWN_ERROR");
            return true;
        }

        synchronized (this) {
            if (soundPool == null) {
                // The pool is created on the first loadSE. Before that soundIds is empty, so
                // playSE answers UNKNOWN_ERROR before it would reach a null pool.
                soundPool = new SoundPool.Builder().build();
            }
            if (!soundIds.containsKey(uri.toString())) {
                // SoundPool.load is asynchronous, so an effect played right after loadSE may not
                // be ready yet and plays nothing.
                soundIds.put(uri.toString(), soundPool.load(uri.getPath(), 1));
            }
        }
        reply(id);
        return true;
    }

    /**
     * Starts the loaded track where it was stopped; nothing loaded is UNKNOWN_ERROR.
     */
    private synchronized boolean playBgm(String id, JSONObject args) {
        if (bgmPlayer == null) {
            sendEvent(id, "UNKNOWN_ERROR");
            return true;
        }
        bgmPlayer.start();
        reply(id);
        return true;
    }

    /**
     * Stops the track; the next playBGM starts it from the beginning.
     */
    private synchronized boolean stopBgm(String id, JSONObject args) {
        if (bgmPlayer == null) {
            sendEvent(id, "UNKNOWN_ERROR");
            return true;
        }
        if (bgmPlayer.isPlaying()) {
            // pause rather than stop, because a stopped MediaPlayer must be prepared again before
            // start.
            bgmPlayer.pause();
        }
        bgmPlayer.seekTo(0);
        reply(id);
        return true;
    }

    /**
     * Plays the effect that loadSE loaded from the same src; one not loaded is UNKNOWN_ERROR.
     */
    private boolean playSe(String id, JSONObject args) {
        // Checked against the same whitelist name as loadSE, so any src allowed for loading is
        // also allowed for playing.
        final Uri uri = resolveSource(id, args, Whitelist.API_GAMESOUND_LOADSE);
        if (uri == null) {
            return true;
        }
        synchronized (this) {
            final Integer soundId = soundIds.get(uri.toString());
            if (soundId == null) {
                sendEvent(id, "UNKNOWN_ERROR");
                return true;
            }
            // Full volume on both channels, priority 1, no loop (0) and normal rate (1.0).
            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
        reply(id);
        return true;
    }

    /**
     * Returns null after answering the call when src is missing or the URI is not allowed.
     */
    private Uri resolveSource(String id, JSONObject args, String api) {
        final Uri uri;
        try {
            // getString throws when src is missing, which is answered with ILLEGAL_PARAMETER, the
            // same as a src that does not resolve.
            uri = resolveUri(args.getString("src"));
        } catch (Exception e) {
            sendEvent(id, "ILLEGAL_PARAMETER");
            return null;
        }
        if (uri == null) {
            sendEvent(id, "ILLEGAL_PARAMETER");
            return null;
        }
        if (!isWhitelisted(uri.toString(), api)) {
            sendEvent(id, "WHITELIST_BLOCKED");
            return null;
        }
        return uri;
    }

    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();

        // Setting the fields to null makes later play and stop calls answer UNKNOWN_ERROR instead
        // of using released objects.
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundIds.clear();
    }
}
