/*
 * Drives the app's media, game sound and video bridge APIs from a page inside a
 * Robolectric-started activity. Each test checks the promise a command settles with and the state
 * of the Android objects behind it. start() registers a ShadowMediaPlayer create listener, so
 * every MediaPlayer the app builds lands in players in creation order, and it resolves the
 * contents' web directory that relative file names map to. A sound must be described to the shadow
 * with sound() before the app prepares it. Each test ends by clearing the listener and ending the
 * app process.
 */
package jp.velsalin.bsoku;

import static jp.velsalin.bsoku.FilesTest.error;
import static jp.velsalin.bsoku.FilesTest.event;
import static jp.velsalin.bsoku.FilesTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J43, J35, J52: media player and recorder, game sound and video over the page, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class MediaTest {
    /**
     * Kept so a test can drive the activity's lifecycle, as the game sound test does when it
     * destroys the activity to see its players released.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private Page page;
    private File web;
    /**
     * Filled by the create listener from start(); index 0 is the first player the app created in
     * the running test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private void start() throws Exception {
        // Empties the recorder's call list before the app starts, so lookups in this test see no
        // calls from an earlier one.
        Page.Recorder.calls.clear();
        // Grants RECORD_AUDIO on the shadow application before the activity starts, for the
        // recorder test.
        shadowOf(AppHost.application()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Set before the app starts, so players created during startup are captured as well as
        // those made by commands.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = AppHost.startLoaded(AppHost.launchIntent());
        activity = controller.get();
        page = new Page(activity);
        // The same directory that contentsFile() resolves names against.
        web = ContentsManager.getInstance().getCurrentContents(activity).getWebDir(activity);
    }

    @After
    public void endProcess() throws Exception {
        // The create listener is static on ShadowMediaPlayer; leaving it set would keep adding to
        // this finished test's list.
        ShadowMediaPlayer.setCreateListener(null);
        AppHost.endProcess();
    }

    /** A file of the contents as the app resolves the page's relative URL to it. */
    private Uri contentsFile(String name) {
        // For "song.mp3" this gives "file:" followed directly by the web directory's path and
        // "/song.mp3", with no "//" after the scheme, which is the form the video test compares
        // against the view's URI.
        return Uri.parse("file:" + new File(web, name).getPath());
    }

    /** Robolectric's media player plays what the test describes: a sound of the contents, 2 s long. */
    private void sound(String name) {
        // MediaInfo(2000, 0) is a 2000 ms duration with no preparation delay, so prepare completes
        // at once and getDuration later reports 2000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, contentsFile(name)), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Sends a command to the bridge instance named by instanceId and waits for it to settle. It
     * fails with the settled JSON as the message unless the outcome is nativeResolve, then returns
     * the result, or null when there is none.
     */
    private Object call(String api, String instanceId, String method, JSONObject args) throws Exception {
        final JSONObject settled = Page.awaitSettled(page.exec(api, method, args, instanceId));
        assertEquals(settled.toString(), "nativeResolve", settled.getString("outcome"));
        return settled.opt("result");
    }

    private static JSONObject source(String src) throws Exception {
        return new JSONObject().put("src", src);
    }

    @Test
    public void aPlayerPlaysPausesSeeksStopsAndIsReleasedWithItsEvents() throws Exception {
        start();
        sound("song.mp3");
        final JSONObject song = new JSONObject().put("infile", "song.mp3");
        // createMediaPlayer only answers with the infile it was given; the instance the later
        // calls address is built by the separate _jsConstructor call under the page-chosen id p1.
        assertEquals("song.mp3", ((JSONObject) result(page, "fenmero.media", "createMediaPlayer", song)).getString("infile"));
        final String player = "fenmero.media.mediaplayer";
        call(player, "p1", "_jsConstructor", song);
        call(player, "p1", "play", new JSONObject());
        // The first player created in this test is the one behind p1.
        assertTrue(players.get(0).isPlaying());
        assertEquals(2000, ((JSONObject) call(player, "p1", "getDuration", new JSONObject())).getInt("duration"));
        call(player, "p1", "pause", new JSONObject());
        assertFalse(players.get(0).isPlaying());
        call(player, "p1", "seekTo", new JSONObject().put("position", 1500));
        assertEquals(1500, ((JSONObject) call(player, "p1", "getCurrentPosition", new JSONObject())).getInt("position"));
        // setVolume answers with the volume it set, and getVolume then reports the same 3.
        assertEquals(3, ((JSONObject) call(player, "p1", "setVolume", new JSONObject().put("volume", 3))).getInt("volume"));
        assertEquals(3, ((JSONObject) call(player, "p1", "getVolume", new JSONObject())).getInt("volume"));

        call(player, "p1", "play", new JSONObject());
        // After the seek to 1500 of the 2000 ms sound, one second of main-looper time plays past
        // the end (1500 + 1000 > 2000), which raises onPlaybackFinished for p1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        event("p1", "onPlaybackFinished");
        call(player, "p1", "stop", new JSONObject());
        call(player, "p1", "release", new JSONObject());
        assertEquals("p1", event("fenmero.media", "onMediaPlayerReleased").getString("instanceId"));
        // END is the shadow's state only after release, so release reached the platform player and
        // did not just send the event.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aRecorderRecordsStopsAndIsReleasedWithItsEvents() throws Exception {
        start();
        final JSONObject recording = new JSONObject().put("outfile", "memo.m4a");
        // Its answer is not checked; only the instance built by _jsConstructor is used afterwards.
        result(page, "fenmero.media", "createMediaRecorder", recording);
        final String recorder = "fenmero.media.mediarecorder";
        call(recorder, "r1", "_jsConstructor", recording);
        call(recorder, "r1", "record", new JSONObject());
        call(recorder, "r1", "stop", new JSONObject());
        // The finish event is expected once stop has resolved, before release.
        event("r1", "onRecordingFinished");
        call(recorder, "r1", "release", new JSONObject());
        assertEquals("r1", event("fenmero.media", "onMediaRecorderReleased").getString("instanceId"));
    }

    @Test
    public void gameSoundPlaysAndStopsTheTrackPlaysEffectsAndReleasesAllWhenTheApiEnds() throws Exception {
        start();
        sound("bgm.mp3");
        result(page, "fenmero.gamesound", "loadBGM", source("bgm.mp3"));
        result(page, "fenmero.gamesound", "playBGM", new JSONObject());
        final MediaPlayer track = players.get(0);
        assertTrue(track.isPlaying());
        // The background track is set to loop when it plays.
        assertTrue(track.isLooping());
        // Half a second of playback moves the position off 0, so the check after stopBGM shows
        // that stop rewinds as well as pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        result(page, "fenmero.gamesound", "stopBGM", new JSONObject());
        assertFalse(track.isPlaying());
        assertEquals(0, track.getCurrentPosition());

        // hit.ogg is never described to the shadow, yet loadSE and playSE resolve for it, while
        // playSE for miss.ogg, which was never loaded, rejects with UNKNOWN_ERROR.
        result(page, "fenmero.gamesound", "loadSE", source("hit.ogg"));
        result(page, "fenmero.gamesound", "playSE", source("hit.ogg"));
        assertEquals("UNKNOWN_ERROR", error(page, "fenmero.gamesound", "playSE", source("miss.ogg")));

        // No release command is sent here; destroying the activity is what brings the track to
        // END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
    }

    @Test
    public void aVideoPlaysOverThePageAtItsRectangleUntilStopCancelsItAndAnswers() throws Exception {
        start();
        // clientWidth 360 is the page width the rectangle is measured in; the app scales top,
        // left, width and height to the screen by widthPixels / 360.
        final String play = page.exec("fenmero.video", "play", source("movie.mp4").put("clientWidth", 360)
                .put("top", 10).put("left", 20).put("width", 180).put("height", 90), "fenmero.video");
        // Idles the main looper so the layer and video view are added before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup layer = activity.findViewById(R.id.fenmeroLayerLayout);
        assertEquals(View.VISIBLE, layer.getVisibility());
        final RelativeLayout.LayoutParams rectangle = (RelativeLayout.LayoutParams) layer.getChildAt(0).getLayoutParams();
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, with widthPixels 720 the scale is 2, so left 20 becomes 40, top 10 becomes
        // 20 and width 180 becomes 360; adding 0.5 before the int cast rounds to the nearest
        // pixel.
        final float scale = metrics.widthPixels / 360f;
        assertEquals((int) (20 * scale + 0.5f), rectangle.leftMargin);
        assertEquals((int) (10 * scale + 0.5f), rectangle.topMargin);
        assertEquals((int) (180 * scale + 0.5f), rectangle.width);
        final VideoView video = activity.findViewById(R.id.fenmero_video_api_view);
        assertEquals(contentsFile("movie.mp4").toString(), shadowOf(video).getVideoURIString());
        // play stays pending while the video is on screen; it only settles when playback ends or
        // is stopped.
        assertNull(Page.settled(play));

        result(page, "fenmero.video", "stop", new JSONObject());
        // stop resolves on its own, and the pending play rejects with CANCELED; the layer is then
        // hidden and emptied.
        assertEquals("CANCELED", Page.awaitSettled(play).getJSONObject("error").getString("code"));
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(0, layer.getChildCount());
    }

    @Test
    public void theWhitelistNamesBlockAndMediaErrorsCarryTheirCodes() throws Exception {
        // Written before start() so the app reads it when the contents load. The global rule
        // allows everything, but each per-API rule allows only one other host, so the remote URL
        // below is blocked by these rules; the camera rule allows only the app-file scheme, so a
        // plain file URL is blocked.
        Files.write(new File(AppHost.extractedWebDir(), "whitelist.xml").toPath(), ("<fenmero-whitelist><allowed>*</allowed>"
                + "<rules scope=\"api\" api=\"fenmero.media.player\"><allowed>https://example.org/*</allowed></rules>"
                + "<rules scope=\"api\" api=\"fenmero.media.recorder\"><allowed>https://example.org/*</allowed></rules>"
                + "<rules scope=\"api\" api=\"fenmero.gamesound.loadbgm\"><allowed>https://example.org/*</allowed></rules>"
                + "<rules scope=\"api\" api=\"fenmero.video.play\"><allowed>https://example.org/*</allowed></rules>"
                + "<rules scope=\"api\" api=\"fenmero.camera.savetophotoalbum\"><allowed>app-file://*</allowed></rules>"
                + "</fenmero-whitelist>").getBytes(StandardCharsets.UTF_8));
        start();
        final String remote = "https://example.com/a.mp4";
        assertEquals("WHITELIST_BLOCKED", error(page, "fenmero.media", "createMediaPlayer", new JSONObject().put("infile", remote)));
        assertEquals("WHITELIST_BLOCKED", error(page, "fenmero.media", "createMediaRecorder", new JSONObject().put("outfile", remote)));
        assertEquals("WHITELIST_BLOCKED", error(page, "fenmero.gamesound", "loadBGM", source(remote)));
        assertEquals("WHITELIST_BLOCKED", error(page, "fenmero.video", "play", source(remote).put("clientWidth", 360)));
        assertEquals("WHITELIST_BLOCKED", error(page, "fenmero.camera", "saveToPhotoAlbum",
                new JSONObject().put("data", "file://" + new File(activity.getCacheDir(), "shot.png"))));

        sound("twice.mp3");
        result(page, "fenmero.media", "createMediaPlayer", new JSONObject().put("infile", "twice.mp3"));
        // A second player for the same infile, while the first still exists, rejects with
        // BEING_USED.
        assertEquals("BEING_USED", error(page, "fenmero.media", "createMediaPlayer", new JSONObject().put("infile", "twice.mp3")));
        // Without infile the call rejects with ILLEGAL_PARAMETER.
        assertEquals("ILLEGAL_PARAMETER", error(page, "fenmero.media", "createMediaPlayer", new JSONObject()));
        // No player instance was constructed and no background track was loaded in this test, so
        // play and playBGM reject with UNKNOWN_ERROR.
        assertEquals("UNKNOWN_ERROR", error(page, "fenmero.media.mediaplayer", "play", new JSONObject()));
        assertEquals("UNKNOWN_ERROR", error(page, "fenmero.gamesound", "playBGM", new JSONObject()));
    }

    @Test
    public void aVideoPlaysWhenTheContentsHaveNoWhitelist() throws Exception {
        start();
        final WebContents contents = ContentsManager.getInstance().getCurrentContents(activity);
        // Sets the contents' private whitelist field to null by reflection to reach the case of
        // contents without a whitelist.
        final Field whitelist = WebContents.class.getDeclaredField("whitelist");
        whitelist.setAccessible(true);
        whitelist.set(contents, null);
        page.exec("fenmero.video", "play", source("movie.mp4").put("clientWidth", 360).put("width", 10).put("height", 10), "fenmero.video");
        // play does not settle while the video shows, so the test waits up to 5 s for the video
        // view to appear instead of awaiting the answer.
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.fenmero_video_api_view) != null, Duration.ofSeconds(5)));
    }
}
