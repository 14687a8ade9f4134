/*
 * Plays a video in a native VideoView laid over the web content, for page script calling "play"
 * and "stop". play checks the src against the whitelist, scales the page-space rectangle into
 * device pixels, inflates a video layout into the layer layout and starts loading; onPrepared then
 * starts playback. The callback id of play is kept in a field, so completion, error or stop can
 * answer it later, and each of those paths ends in resetPlayer, which removes the views and hides
 * the layer. While videoView is set, a further play call only gets notifyWeb.
 */
package com.fenmero.app.api.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fenmero.app.R;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.Whitelist;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <div class="fenmero-api">
 * fenmero.video API.
 * Before invoking fenmero.video#play, the src URL must be allowed for fenmero.video.play in the whitelist.
 * @example
 * &lt;button onclick="play();"&gt;play&lt;/button&gt;
 * <script>
 *  function play() {
 *     FENMERO.video.play({src:"sample.mp4",clientWidth:360,clientHeight:640 ,top:100,left:100, width:200, height:200});
 *  }
 * </script>
 * </div>
 */
public class Video extends ApiBase implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String videoTag = "Fenmero_" + Video.class.getSimpleName();
    /**
     * Non-null while a player is set up; play and stop test it to tell whether a video is active.
     */
    private VideoView videoView = null;
    private MediaController mediaController = null;
    private RelativeLayout layerLayout = null;
    private RelativeLayout videoLayout = null;
    /**
     * Callback id of the play call still waiting for its final result; resetPlayer clears it.
     */
    private String callbackId;

    /**
     * @param context the hosting Activity's context
     */
    public Video(Context context) {
        super(context);

        // Each script-visible name is bound to a private handler that takes the callback id and
        // the JSON arguments.
        registerMethod("play", (callbackId, args) -> play(callbackId, args));
        registerMethod("stop", (callbackId, args) -> stop(callbackId, args));
    }

    /**
     * Returns false only when there are no web contents; other failures are reported through
     * notifyWeb or sendEvent and still return true.
     */
    private boolean play(String callbackId, JSONObject opts) {
        if (videoView != null) {
            notifyWeb(callbackId);
            return true;
        }

        if (getWebContents() == null) {
            return false;
        }
        // The opt getters fall back to an empty string, 0 or false, so a missing size or position
        // becomes 0.
        String src = opts.optString("src");
        int clientWidth = opts.optInt("clientWidth");
        opts.optInt("clientHeight");
        int explicitTop = opts.optInt("top");
        int explicitLeft = opts.optInt("left");
        int explicitWidth = opts.optInt("width");
        int explicitHeight = opts.optInt("height");
        boolean control = opts.optBoolean("control");

        Uri uri = resolveUri(src);

        // An unresolvable src is answered the same way as one that is not whitelisted for video
        // play.
        if (uri == null || !isWhitelisted(uri.toString(), Whitelist.API_VIDEO_PLAY)) {
            sendEvent(callbackId, "WHITELIST_BLOCKED");
            return true;
        }

        // clientWidthにより、ブラウザのviewport上におけるWebViewの大きさが判断できる。
        // それに合わせて、top, left, width, heightを調整する。
        if (clientWidth <= 0) {
            // Besides having no meaningful size, a zero or negative clientWidth would make the
            // scale below divide by zero or flip sign.
            notifyWeb(callbackId);
            return true;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 720 px wide display and clientWidth 480 give scale 1.5; top 101 becomes 151.5
        // + 0.5 = 152 after truncation, so non-negative values round half up.
        float scale = (float) ((float) metrics.widthPixels / (float) clientWidth);
        int finalTop = (int) (explicitTop * scale + 0.5f);
        int finalLeft =  (int) (explicitLeft * scale + 0.5f);
        int finalWidth = (int) (explicitWidth * scale + 0.5f);
        int finalHeight = (int) (explicitHeight * scale + 0.5f);

        // fenmeroLayerLayoutを取得する。
        layerLayout = (RelativeLayout) ((Activity) context).findViewById(R.id.fenmeroLayerLayout);
        if (layerLayout == null) {
            notifyWeb(callbackId);
            return true;
        }

        // videoLayoutを作成する。
        videoLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fenmero_view_video_api, layerLayout, false);

        if (videoLayout == null) {
            notifyWeb(callbackId);
            return true;
        }

        // Inflating with a parent but without attaching lets the RelativeLayout parent build
        // LayoutParams from the XML, so margins are normally applicable.
        ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();

        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).setMargins(finalLeft, finalTop, 0, 0);
        }

        // These override the XML size; a missing width or height option gives 0.
        layoutParams.width = finalWidth;
        layoutParams.height = finalHeight;

        // fenmeroLayerLayoutに、videoLayoutを追加する
        layerLayout.addView(videoLayout, layoutParams);

        videoView = videoLayout.findViewById(R.id.fenmero_video_api_view);
        if (videoView == null) {
            videoLayout = null;
            notifyWeb(callbackId);
            return true;
        }

        // Listeners are set before the URI so the prepared, error and completion callbacks reach
        // this object.
        videoView.setOnPreparedListener(Video.this);
        videoView.setOnErrorListener(Video.this);
        videoView.setOnCompletionListener(this);

        videoView.setVideoURI(uri);

        // Cleared so that onPrepared never shows a controller left from an earlier session.
        mediaController = null;
        if (control) {
            mediaController = new MediaController(context);
            videoView.setMediaController(mediaController);
        }

        layerLayout.setVisibility(View.VISIBLE);
        // No reply is sent here; the final result comes later from onCompletion, onError or stop.
        this.callbackId = callbackId;
        return true;
    }

    private boolean stop(String callbackId, JSONObject opts) {
        if (this.videoView == null) {
            notifyWeb(callbackId);
            return true;
        }

        // The pending play call gets CANCELED, and the stop caller gets its own reply after
        // teardown.
        this.videoView.stopPlayback();

        if (this.callbackId != null) {
            Map<String, String> result = new HashMap<>();
            result.put("code", "CANCELED");
            sendEvent(this.callbackId, result);
        }
        resetPlayer();
        reply(callbackId);
        return true;
    }

    /**
     * Each step checks for null, so it can run when no player exists; it ends with the layer
     * hidden and callbackId cleared.
     */
    private void resetPlayer() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            // Detaching the controller before dropping the view keeps it from staying attached to
            // a removed view.
            videoView.setMediaController(null);
            videoView = null;
        }
        mediaController = null;
        if (videoLayout != null) {
            if (layerLayout != null) {
                layerLayout.removeView(videoLayout);
            }
            videoLayout = null;
        }
        if (layerLayout != null) {
            layerLayout.setVisibility(View.GONE);
        }
        callbackId = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Normal completion is reported as success to the play caller before teardown.
        if (this.callbackId != null) {
            this.reply(this.callbackId);
        }
        resetPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (callbackId != null) {
            Map<String, String> result = new HashMap<>();
            // Every failure is reported as NOT_FOUND_ERR, whatever what and extra hold.
            result.put("code", "NOT_FOUND_ERR");
            sendEvent(this.callbackId, result);
        }
        resetPlayer();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only once the media is prepared; the controller, if any, is shown at the
        // same time.
        videoView.start();
        if (mediaController != null) {
            mediaController.show();
        }
    }
}
