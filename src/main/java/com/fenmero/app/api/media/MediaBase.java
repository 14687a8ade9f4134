/*
 * Base for the three media API classes. It holds the holder types and the process-wide maps
 * through which Media's create calls pass native objects to the per-instance MediaPlayer and
 * MediaRecorder wrappers.
 */
package com.fenmero.app.api.media;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.concurrent.ConcurrentHashMap;

public class MediaBase extends ApiBase{
    protected static final String LOG_TAG = "Fenmero_" + Media.class.getSimpleName();

    protected MediaBase(Context context) {
        super(context);
    }

    /**
     * Invoked by a wrapper's release with that wrapper's app id.
     */
    protected interface ReleaseFunc {
        void onReleased(String instanceId);
    }

    protected static class RecorderObject {
        public android.media.MediaRecorder mediaRecorder;
        public ReleaseFunc releaseFunc;

        public static RecorderObject create() {
            return new RecorderObject();
        }
    }

    protected static class PlayerObject {
        public android.media.MediaPlayer mediaPlayer;
        public ReleaseFunc releaseFunc;

        public static PlayerObject create() {
            return new PlayerObject();
        }
    }

    protected static class CompanionObject {
        /**
         * The maps are static and concurrent, so every instance and thread sees the same entries,
         * keyed by file string.
         */
        public static final ConcurrentHashMap<String, PlayerObject> mediaPlayerMap = new ConcurrentHashMap<String, PlayerObject>();
        public static final ConcurrentHashMap<String, RecorderObject> mediaRecorderMap = new ConcurrentHashMap<String, RecorderObject>();
    }
}
