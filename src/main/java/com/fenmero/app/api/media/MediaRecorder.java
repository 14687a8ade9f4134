/*
 * Wraps one native recorder that Media.createMediaRecorder prepared. _jsConstructor takes it from
 * the shared map by outfile and caches it with its release callback. record starts it, and stop
 * stops it and emits onRecordingFinished. The same event also fires on a max-duration or
 * max-filesize info callback. release removes the map entry, releases the recorder and fires the
 * callback.
 */
package com.fenmero.app.api.media;

import android.content.Context;

import org.json.JSONObject;

public class MediaRecorder extends MediaBase {
    private android.media.MediaRecorder recorder = null;
    private ReleaseFunc releaseFunc = null;

    private String outFile = null;

    public MediaRecorder(Context context) {
        super(context);

        registerMethod("_jsConstructor", (id, args) -> init(id, args));
        // Starting a recording declares RECORD_AUDIO.
        registerMethodWithArgNames("record", (id, args) -> record(id, args),
                new String[]{"android.permission.RECORD_AUDIO"});
        registerMethod("stop", (id, args) -> stop(id, args));
        registerMethod("release", (id, args) -> release(id, args));
    }

    /**
     * Failures are swallowed and a reply is still sent, leaving recorder null so later calls
     * answer UNKNOWN_ERROR.
     */
    private boolean init(String id, JSONObject args) {
        try {
            outFile = args.getString("outfile");

            RecorderObject recObj = CompanionObject.mediaRecorderMap.get(outFile);
            recorder = recObj.mediaRecorder;
            releaseFunc = recObj.releaseFunc;

            recorder.setOnInfoListener(new android.media.MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(android.media.MediaRecorder mr, int what, int extra) {
                    // Reaching either limit ends the recording, so it is reported with the same
                    // event as an explicit stop.
                    if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                            what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        notifyRecordingFinished();
                    }
                }
            });
        } catch (Exception e) {
        }

        reply(id);
        return true;
    }

    private boolean record(String id, JSONObject args) {
        if (recorder != null) {
            recorder.start();
            reply(id);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        return true;
    }

    private boolean release(String id, JSONObject args) {
        String instanceId = this.getAppId();

        if (this.outFile != null) {
            // Removing the key lets Media create a new recorder for the same outfile.
            CompanionObject.mediaRecorderMap.remove(this.outFile);
        }

        if (recorder != null) {
            recorder.release();
            reply(id);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        if (releaseFunc != null) {
            releaseFunc.onReleased(instanceId);
        }

        return true;
    }

    private boolean stop(String id, JSONObject args) {
        if (recorder != null) {
            recorder.stop();
            // The event is emitted only after stop() returns.
            notifyRecordingFinished();
            reply(id);
        } else {
            sendEvent(id, "UNKNOWN_ERROR");
        }

        return true;
    }

    private void notifyRecordingFinished() {
        emit("onRecordingFinished");
    }
}
