/*
 * Wraps one native player that Media.createMediaPlayer prepared. _jsConstructor must run first: it
 * takes the holder from the shared map by infile and caches the player and its release callback.
 * Each playback call checks that player for null and sends UNKNOWN_ERROR if it is missing. Volume
 * calls act on the device's music stream through AudioManager, not on the player. release removes
 * the map entry, releases the player and fires the callback.
 */
package com.fenmero.app.api.media;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediaPlayer extends MediaBase {

    private android.media.MediaPlayer player = null;
    private ReleaseFunc releaseFunc = null;
    private String inFile = null;

    private AudioManager audioManager;

    public MediaPlayer(Context context) {
        super(context);

        registerMethod("_jsConstructor", (id, args) -> init(id, args));
        registerMethod("play", (id, args) -> play(id, args));
        registerMethod("pause", (id, args) -> pause(id, args));
        registerMethod("stop", (id, args) -> stop(id, args));
        registerMethod("seekTo", (id, args) -> seekTo(id, args));
        registerMethod("getDuration", (id, args) -> getDuration(id, args));
        registerMethod("getCurrentPosition", (id, args) -> getCurrentPosition(id, args));
        registerMethod("setVolume", (id, args) -> setVolume(id, args));
        registerMethod("getVolume", (id, args) -> getVolume(id, args));
        registerMethod("release", (id, args) -> release(id, args));

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Any failure, such as a missing infile or no map entry, is swallowed and a reply is still
     * sent. player then stays null, so later calls get UNKNOWN_ERROR.
     */
    private boolean init(String id, JSONObject args) {
        try {
            this.inFile = args.getString("infile");

            PlayerObject playerObj = CompanionObject.mediaPlayerMap.get(this.inFile);
            player = playerObj.mediaPlayer;
            releaseFunc = playerObj.releaseFunc;

            // Emits onPlaybackFinished when playback reaches the end.
            player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    emit("onPlaybackFinished");
                }
            });
        } catch (Exception e) {
        }

        reply(id);
        return true;
    }

    private boolean getCurrentPosition(String id, JSONObject args) {
        if (this.player != null) {
            Map<String, Object> result = new HashMap<String, Object>();
            // Reported in milliseconds.
            result.put("position", this.player.getCurrentPosition());
            sendEventWithResult(id, result);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        return true;
    }

    private boolean getDuration(String id, JSONObject args) {
        if (this.player != null) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("duration", this.player.getDuration());
            sendEventWithResult(id, result);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean getVolume(String id, JSONObject args) {
        Map<String, Object> result = new HashMap<String, Object>();
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        result.put("volume", volume);
        sendEventWithResult(id, result);
        return true;
    }

    private boolean pause(String id, JSONObject args) {
        if (this.player != null) {
            this.player.pause();
            reply(id);
            return true;
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        return true;
    }

    private boolean play(String id, JSONObject args) {
        if (this.player != null) {
            this.player.start();
            reply(id);
            return true;
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        return true;
    }

    private boolean release(String id, JSONObject args) {
        String instanceId = this.getAppId();

        if (this.inFile != null) {
            // Removing the key first lets Media create a new player for the same infile.
            CompanionObject.mediaPlayerMap.remove(this.inFile);
        }

        if (this.player != null) {
            this.player.release();
            reply(id);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        if (releaseFunc != null) {
            releaseFunc.onReleased(instanceId);
        }

        return true;
    }

    private boolean seekTo(String id, JSONObject args) {
        if (this.player != null) {
            int position;
            try {
                // A missing or non-integer position gives ILLEGAL_PARAMETER; the value is in
                // milliseconds.
                position = args.getInt("position");
            } catch (Exception e) {
                sendEvent(id, "ILLEGAL_PARAMETER");
                return true;
            }
            this.player.seekTo(position);
            Map<String, Object> result = new HashMap<String, Object>();
            // Reports the position read right after the seek, which may differ from the requested
            // value.
            result.put("position", this.player.getCurrentPosition());
            sendEventWithResult(id, result);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        return true;
    }

    private boolean setVolume(String id, JSONObject args) {
        int volume = 0;
        try {
            volume = args.getInt("volume");
        } catch (Exception ex) {
            sendEvent(id, "ILLEGAL_PARAMETER");
            return true;
        }

        // Clamps to the stream's range. With a maximum of 15, a request of 20 becomes 15 and -3
        // becomes 0. Flags 0 shows no volume UI, and the reply reads the volume back from the
        // system.
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume > maxVol) {
            volume = maxVol;
        } else if (volume < 0) {
            volume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        Map<String, Object> result = new HashMap<String, Object>();
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        result.put("volume", volume);
        sendEventWithResult(id, result);
        return true;
    }

    private boolean stop(String id, JSONObject args) {
        if (this.player != null) {
            this.player.stop();
            reply(id);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        return true;
    }
}
