/*
 * Creates native players and recorders for the media API classes. Each one is held in a static map
 * in MediaBase, keyed by the raw file string, until a MediaPlayer or MediaRecorder instance claims
 * it in its _jsConstructor. Each create call first resolves the path, then checks the whitelist
 * against the resolved uri and refuses a key already in use. It then prepares the native object
 * and stores a holder whose release callback emits an event. Finally it answers with the file
 * string. Failures are sent as ILLEGAL_PARAMETER, WHITELIST_BLOCKED, BEING_USED or UNKNOWN_ERROR,
 * and every path returns true.
 */
package com.fenmero.app.api.media;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Media extends MediaBase{

    public Media(Context context) {
        super(context);
        
        registerMethod("createMediaPlayer", (id, args) -> createMediaPlayer(id, args));
        // Recording declares RECORD_AUDIO, which the base class receives with this registration.
        registerMethodWithArgNames("createMediaRecorder", (id, args) -> createMediaRecorder(id, args),
                new String[]{"android.permission.RECORD_AUDIO"});
    }

    private boolean createMediaPlayer(String id, JSONObject args) {
        final String inFile;
        final Uri fileUri;
        try {
            // A missing infile, or a resolveUri failure, ends the call with ILLEGAL_PARAMETER.
            inFile = args.getString("infile");
            fileUri = resolveUri(inFile);
        } catch (Exception ex) {
            sendEvent(id, "ILLEGAL_PARAMETER");
            return true;
        }
        // The whitelist sees the resolved uri, while the map key below is the raw infile string.
        if (!isWhitelisted(fileUri.toString(), "fenmero.media.player")) {
            sendEvent(id, "WHITELIST_BLOCKED");
            return true;
        }
        // Only one player may exist per infile string; the key frees up when MediaPlayer.release
        // removes it.
        if (CompanionObject.mediaPlayerMap.containsKey(inFile)) {
            sendEvent(id, "BEING_USED");
            return true;
        }

        android.media.MediaPlayer mediaPlayer = new android.media.MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, fileUri);
            // prepare() is synchronous and blocks until the source is ready. On failure the player
            // is released and nothing is stored.
            mediaPlayer.prepare();
        } catch (Exception ex) {
            mediaPlayer.release();
            sendEvent(id, "UNKNOWN_ERROR");
            return true;
        }

        PlayerObject playerObj = PlayerObject.create();
        playerObj.mediaPlayer = mediaPlayer;
        // This callback runs from MediaPlayer.release and reports that player instance's id
        // through onMediaPlayerReleased.
        playerObj.releaseFunc = new ReleaseFunc() {
            @Override
            public void onReleased(String instanceId) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("instanceId", instanceId);
                emit("onMediaPlayerReleased", result);
            }
        };

        // The holder is stored only after prepare() succeeds, so the map never holds an unprepared
        // player.
        CompanionObject.mediaPlayerMap.put(inFile, playerObj);

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("infile", inFile);
        sendEventWithResult(id, result);

        return true;
    }

    private boolean createMediaRecorder(String id, JSONObject args) {
        final String outFile;
        final Uri fileUri;
        try {
            // A missing outfile, or a resolveUri failure, ends the call with ILLEGAL_PARAMETER.
            outFile = args.getString("outfile");
            fileUri = resolveUri(outFile);
        } catch (Exception ex) {
            sendEvent(id, "ILLEGAL_PARAMETER");
            return true;
        }
        if (!isWhitelisted(fileUri.toString(), "fenmero.media.recorder")) {
            sendEvent(id, "WHITELIST_BLOCKED");
            return true;
        }
        // Only one recorder may exist per outfile string until MediaRecorder.release removes the
        // key.
        if (CompanionObject.mediaRecorderMap.containsKey(outFile)) {
            sendEvent(id, "BEING_USED");
            return true;
        }

        android.media.MediaRecorder mediaRecorder = new android.media.MediaRecorder();
        try {
            mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            // Only the uri's path component is passed, so the output must resolve to a file path.
            mediaRecorder.setOutputFile(fileUri.getPath());
            // The four setters must be called in this order before prepare(), as MediaRecorder
            // requires. On failure the recorder is released.
            mediaRecorder.prepare();
        } catch (Exception ex) {
            mediaRecorder.release();
            sendEvent(id, "UNKNOWN_ERROR");
            return true;
        }

        RecorderObject recObj = RecorderObject.create();
        recObj.mediaRecorder = mediaRecorder;
        recObj.releaseFunc = new ReleaseFunc() {
            @Override
            public void onReleased(String instanceId) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("instanceId", instanceId);
                emit("onMediaRecorderReleased", result);
            }
        };

        CompanionObject.mediaRecorderMap.put(outFile, recObj);

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("outfile", outFile);
        sendEventWithResult(id, result);

        return true;
    }
}
