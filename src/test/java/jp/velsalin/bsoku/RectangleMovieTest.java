/*
 * Places a rectangle-movie ad unit through AdManager against a local AdServer that serves a JSON
 * config and media files, then drives the placed container under Robolectric and checks what the
 * user sees and what the server receives. Each test builds a unit, and mp4, movie and nast
 * register movie durations with ShadowMediaPlayer before place fills the default files, starts the
 * server and the launcher and places the container. The before hook records every MediaPlayer
 * created, so tests can inspect each player's volume, state and source. The after hook clears that
 * listener, stops the server and ends the process so nothing carries into the next test.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmero.app.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ads.ui.AdManager;
import ads.ui.PolymorphicAdsContainer;
import standin.AdServer;

/**
 * The rectangle movie placed through AdManager against the stand-in ad server: an MP4 movie, a
 * JavaScript movie and a NAST native ad, with their measurements and trackers.
 */
@RunWith(RobolectricTestRunner.class)
public class RectangleMovieTest {

    /**
     * Base for every media, tracker and action URL in these tests; mp4 appends the ad id, so id 1
     * gives the suffixes 1.mp4 for the movie and 1.png for its cover.
     */
    private static final String MEDIA = "https://adserver.example/media/";
    /**
     * NAST markup served at /media/markup: two images, one video, four texts, one action and two
     * trackers. The advertiser text 3.5 is shown as a star rating, and the tests measure each star
     * bitmap's height against the first; aNastAdRatedAWholeNumberShowsFullStars swaps it for 3.0.
     */
    private static final String MARKUP = "<Assets><Image type=\"img\" name=\"main\" w=\"1200\" h=\"628\"><![CDATA[" + MEDIA + "main.png]]></Image>"
            + "<Image type=\"img\" name=\"icon\" w=\"80\" h=\"80\"><![CDATA[" + MEDIA + "icon.png]]></Image>"
            + "<Video type=\"video\" name=\"movie\" w=\"1280\" h=\"720\"><![CDATA[" + MEDIA + "nast.mp4]]></Video>"
            + "<Text name=\"headline\">Play the game</Text><Text name=\"body\">A game</Text><Text name=\"cta\">Install</Text>"
            + "<Text name=\"advertiser\">3.5</Text></Assets><Actions><Action><![CDATA[" + MEDIA + "go]]></Action></Actions>"
            + "<Trackers><Tracker><![CDATA[" + MEDIA + "imp]]></Tracker><Tracker><![CDATA[" + MEDIA + "clk]]></Tracker></Trackers>";

    /**
     * Filled in creation order by the create listener, so index 0 is the first player and a replay
     * adds index 1.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by place; it stays null when a test fails before placing, which is why endProcess checks
     * it before stopping.
     */
    private AdServer server;

    @Before
    public void recordPlayers() {
        // Registered before any test places its ad, so the first player made for the movie is
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void endProcess() throws Exception {
        // The listener is set through a static method, so it is cleared here to keep later tests'
        // players out of this list.
        ShadowMediaPlayer.setCreateListener(null);
        if (server != null) {
            server.stop();
        }
        AppHost.endProcess();
    }

    /** Starts the program and places the unit's rectangle movie; the media are the stand-in's files. */
    private PolymorphicAdsContainer place(JSONObject unit) throws Exception {
        // A test that supplies its own files keeps them; otherwise the defaults give the main and
        // icon images, ad 1's cover at 1.png and the NAST markup.
        if (!unit.has("files")) {
            unit.put("files", new JSONObject().put("/media/main.png", "main").put("/media/icon.png", "icon")
                    .put("/media/1.png", "cover").put("/media/markup", MARKUP));
        }
        // The server config holds the unit under the key movie, the same placement name passed to
        // Ads.place below.
        server = AdServer.start(new JSONObject().put("movie", unit));
        final Activity activity = AppHost.startLauncher().get();
        return Ads.place(activity, "movie", AdManager.AdType.RECTANGLE_MOVIE);
    }

    /** An MP4 ad with its cover; Robolectric's media player plays the movie for the millis. */
    private static JSONObject mp4(int id, int millis) throws Exception {
        // Registers the movie's duration before placement so the shadow player can prepare that
        // URL.
        movie(MEDIA + id + ".mp4", millis);
        // In these tests acttt 1 goes with an MP4 ad, 2 with a JavaScript ad and 3 with a NAST ad;
        // cttDt is the movie, mbrUrl the cover and clcUrl the URL the first test expects after the
        // tap.
        return new JSONObject().put("adId", id).put("acttt", 1).put("cttDt", MEDIA + id + ".mp4")
                .put("mbrUrl", MEDIA + id + ".png").put("clcUrl", "https://adserver.example/click/" + id);
    }

    private static void movie(String url, int millis) {
        // The second MediaInfo argument is the preparation delay, so 0 lets the player prepare at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.application(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** A NAST ad; /init's networks name the stand-in's markup as the NAST network's. */
    private static JSONObject nast(JSONObject unit) throws Exception {
        // The NAST video named in the markup plays for 4000 ms.
        movie(MEDIA + "nast.mp4", 4000);
        // One network entry: the NAST test expects medId as the sdk_key query value and untId as
        // the URL the markup is fetched from with GET.
        return unit.put("adns", new JSONArray().put(new JSONObject().put("adnId", 3).put("medId", "key-1").put("untId", MEDIA + "markup")));
    }

    /** The device's compositor gives the movie's texture view its surface. */
    private static void surface(View container) throws InterruptedException {
        // The texture view exists only once the movie view is up, so the wait comes before the
        // listener is reached.
        runUntil("movie view", () -> shown(container, "movie_texture_view"));
        final TextureView texture = container.findViewById(Ads.id("movie_texture_view"));
        // Robolectric has no compositor, so the listener is called by hand with a new
        // SurfaceTexture of 300 by 170; each test that waits for playback calls this first.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 300, 170);
    }

    private static boolean shown(View container, String name) {
        final View view = container.findViewById(Ads.id(name));
        // isShown also needs every ancestor visible, so a view inside a hidden parent counts as
        // not shown, and a missing view counts the same.
        return view != null && view.isShown();
    }

    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // When AppHost.runUntil returns false after the 20-second limit, assertTrue fails with the
        // given label.
        assertTrue(what, AppHost.runUntil(done, Duration.ofSeconds(20)));
    }

    private List<Integer> progress() {
        final List<Integer> codes = new ArrayList<>();
        // Collects each /measure/vc report's tpt in arrival order; optInt yields 0 for a report
        // without it.
        for (JSONObject report : server.received("/measure/vc")) {
            codes.add(report.optInt("tpt"));
        }
        return codes;
    }

    @Test
    public void anMp4AdShowsItsCoverThenPlaysMutedReportsItsProgressOnceEachAndReplays() throws Exception {
        // ass 3 with an 8000 ms movie; the assertion below expects the money decision between the
        // quarter at 2 s and the half at 4 s.
        final PolymorphicAdsContainer container = place(Ads.unit(AdManager.AdType.RECTANGLE_MOVIE, mp4(1, 8000).put("ass", 3)));
        runUntil("cover", () -> shown(container, "movie_view_preparing_cover"));
        // By the time the cover shows, exactly one download_ad file is in the cache.
        assertEquals(1, AppHost.application().getCacheDir().list((dir, name) -> name.startsWith("download_ad")).length);
        surface(container);
        runUntil("playing", () -> players.size() == 1 && players.get(0).isPlaying());
        // Playback starts with left volume 0; one tap of the sound button raises it to 1.
        assertEquals("muted", 0f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        container.findViewById(Ads.id("movie_view_sound_button")).performClick();
        assertEquals("sound on", 1f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        runUntil("impression", () -> server.received("/measure/imp").size() == 1);
        // Once the impression is reported, the cover is no longer shown.
        assertFalse(shown(container, "movie_view_preparing_cover"));

        runUntil("money decision", () -> server.received("/measure/amd").size() == 1);
        assertEquals("after the quarter (2 s), before the half (4 s)", List.of(1), progress());
        assertEquals(1, server.received("/measure/amd").get(0).getInt("adId"));
        runUntil("completed", () -> progress().contains(4));
        // Idles one more second with a condition that never holds, so a duplicate progress report
        // would arrive before the check and break the exact list 1, 2, 3, 4.
        AppHost.runUntil(() -> false, Duration.ofSeconds(1));
        assertEquals(List.of(1, 2, 3, 4), progress());

        assertTrue(shown(container, "movie_view_finish_repeat"));
        // Replay creates a second player instead of restarting the first.
        container.findViewById(Ads.id("movie_view_finish_repeat")).performClick();
        runUntil("played again", () -> players.size() == 2 && players.get(1).isPlaying());
        // The replay sends no second money decision.
        assertEquals(1, server.received("/measure/amd").size());
        // Tapping the movie opens the ad's clcUrl.
        container.findViewById(Ads.id("rectangle_movie_view")).performClick();
        assertEquals("https://adserver.example/click/1", Ads.opened());
    }

    @Test
    public void theSoundButtonStillTogglesAfterTheBackKeyStoppedTheMovie() throws Exception {
        final PolymorphicAdsContainer container = place(Ads.unit(AdManager.AdType.RECTANGLE_MOVIE, mp4(1, 8000)));
        surface(container);
        runUntil("playing", () -> players.size() == 1 && players.get(0).isPlaying());
        final View movie = container.findViewById(Ads.id("rectangle_movie_view"));
        // The key event goes to the focused view, so the movie view must take focus before the
        // back key is sent.
        assertTrue("focused", movie.requestFocus());
        movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // END is the shadow player's state after release.
        assertEquals("released", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        final ImageButton sound = container.findViewById(Ads.id("movie_view_sound_button"));
        sound.performClick();
        // The icon is checked by the resource it was created from; the tap must still switch it
        // after the player is gone.
        assertEquals(R.drawable.fsad_movie_volume_on_icon, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void javaScriptMoviesFollowTheirNetworksInNtwmoOrderAndNoInventorySkipsToTheNext() throws Exception {
        // Two JavaScript ads with ntwmo 6 then 5; the test expects ad 1's markup first and ad 2's
        // after the skip.
        final PolymorphicAdsContainer container = place(Ads.unit(AdManager.AdType.RECTANGLE_MOVIE,
                new JSONObject().put("adId", 1).put("acttt", 2).put("cttDt", "<p>AppVador ${width}</p><script src=\"//apvdr.com/v.js\"></script>"),
                new JSONObject().put("adId", 2).put("acttt", 2).put("cttDt", "<p>AppCM ${width}</p>"))
                .put("ntwmo", new JSONArray().put(6).put(5)));
        // ${width} is the web view's width in dp, 0 under Robolectric, whose web views measure nothing
        runUntil("first", () -> "AppVador 0".equals(Ads.shownText(container, "rectangle_java_script_movie_view")));
        final WebView web = container.findViewById(Ads.id("rectangle_java_script_movie_view"));
        // The loaded data has https prefixed to the script source that begins with two slashes.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<script src=\"https://apvdr.com/v.js\">"));
        final WebViewClient client = shadowOf(web).getWebViewClient();
        // While the first ad shows, the web view loads an unrelated URL itself but intercepts the
        // network's click URL and opens it; the second ad reverses this, so the rule depends on
        // the shown network.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://shop.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://apvdr.com/c?rd=true"));
        assertEquals("https://apvdr.com/c?rd=true", Ads.opened());

        // The network's noinventory URL is intercepted and moves the container on to the next ad
        // in ntwmo order.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://apvdr.com/noinventory"));
        runUntil("second", () -> "AppCM 0".equals(Ads.shownText(container, "rectangle_java_script_movie_view")));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://api.app-cm.co.jp/v"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/a"));
        assertEquals("https://shop.example/a", Ads.opened());
    }

    @Test
    public void aJavaScriptMovieWhoseImageFailsToLoadStaysShown() throws Exception {
        final PolymorphicAdsContainer container = place(Ads.unit(AdManager.AdType.RECTANGLE_MOVIE,
                new JSONObject().put("adId", 1).put("acttt", 2).put("cttDt", "<p>AppVador</p><img src=\"https://apvdr.com/a.png\">"),
                new JSONObject().put("adId", 2).put("acttt", 2).put("cttDt", "<p>AppCM</p>"))
                .put("ntwmo", new JSONArray().put(6).put(5)));
        runUntil("first", () -> "AppVador".equals(Ads.shownText(container, "rectangle_java_script_movie_view")));
        final WebView web = container.findViewById(Ads.id("rectangle_java_script_movie_view"));
        // Reports a failed load of the ad's image; one idle second later the first ad is still
        // shown, so this error does not skip to the next ad.
        Ads.loadError(web, "https://apvdr.com/a.png", false);
        AppHost.runUntil(() -> false, Duration.ofSeconds(1));
        assertEquals("AppVador", Ads.shownText(container, "rectangle_java_script_movie_view"));
    }

    @Test
    public void aNastAdIsFetchedPlayedTrackedWithGetAndEndsInItsNativeCard() throws Exception {
        // nast adds the network entry and the 4000 ms video to an ad with acttt 3.
        final PolymorphicAdsContainer container = place(nast(Ads.unit(AdManager.AdType.RECTANGLE_MOVIE,
                new JSONObject().put("adId", 1).put("acttt", 3))));
        surface(container);
        runUntil("native card", () -> shown(container, "rectangle_nast_view"));
        final JSONObject fetch = server.received("/media/markup").get(0);
        assertEquals("GET", fetch.getString("method"));
        // Only the start of the query is fixed: sdk_key from medId, the package name, then
        // format=nast; later parameters are not checked.
        assertTrue(fetch.getString("query"), fetch.getString("query").startsWith("sdk_key=key-1&package_name=jp.velsalin.bsoku&format=nast&"));
        assertEquals(MEDIA + "nast.mp4", shadowOf(players.get(0)).getSourceUri().toString());
        // The impression tracker is fetched by GET, the click tracker only after the tap, and the
        // container's own /measure/imp is not sent for NAST.
        assertEquals("GET", server.received("/media/imp").get(0).getString("method"));
        assertTrue("no click before the tap", server.received("/media/clk").isEmpty());
        assertTrue("no own impression", server.received("/measure/imp").isEmpty());

        assertEquals("Play the game", ((TextView) container.findViewById(Ads.id("nast_view_title"))).getText().toString());
        assertEquals("Install", ((TextView) container.findViewById(Ads.id("nast_view_ad_button_text"))).getText().toString());
        runUntil("icon and banner", () -> shown(container, "nast_view_ad_icon") && shown(container, "nast_view_ad_banner"));
        // With rating 3.5 the fourth star bitmap is half the first's height, so a 40-pixel star
        // gives 20; the others match the first.
        final int star = height(container, "nast_view_ad_rate_01");
        assertEquals("3.5 stars", List.of(star, star, star / 2, star),
                List.of(height(container, "nast_view_ad_rate_02"), height(container, "nast_view_ad_rate_03"),
                        height(container, "nast_view_ad_rate_04"), height(container, "nast_view_ad_rate_05")));
        // The button opens the markup's action URL, then the click tracker is fetched by GET.
        container.findViewById(Ads.id("nast_view_ad_button")).performClick();
        assertEquals(MEDIA + "go", Ads.opened());
        runUntil("click tracked", () -> server.received("/media/clk").size() == 1);
        assertEquals("GET", server.received("/media/clk").get(0).getString("method"));
    }

    @Test
    public void aNastAdRatedAWholeNumberShowsFullStars() throws Exception {
        // Replaces the default files with markup rated 3.0; no cover file is needed since there is
        // no MP4 ad.
        final PolymorphicAdsContainer container = place(nast(Ads.unit(AdManager.AdType.RECTANGLE_MOVIE,
                new JSONObject().put("adId", 1).put("acttt", 3)))
                .put("files", new JSONObject().put("/media/main.png", "main").put("/media/icon.png", "icon")
                        .put("/media/markup", MARKUP.replace(">3.5<", ">3.0<"))));
        surface(container);
        runUntil("native card", () -> shown(container, "rectangle_nast_view"));
        final int star = height(container, "nast_view_ad_rate_01");
        // A whole-number rating gives four bitmaps all as tall as the first.
        assertEquals(List.of(star, star, star, star), List.of(height(container, "nast_view_ad_rate_02"),
                height(container, "nast_view_ad_rate_03"), height(container, "nast_view_ad_rate_04"), height(container, "nast_view_ad_rate_05")));
    }

    private static int height(View container, String star) {
        // The casts require the star view to hold a BitmapDrawable; its bitmap height is the
        // compared quantity.
        return ((BitmapDrawable) ((ImageView) container.findViewById(Ads.id(star))).getDrawable()).getBitmap().getHeight();
    }

    /** Markup that does not parse, as the empty reply of no fill, skips the NAST ad. */
    @Test
    public void aNastMarkupThatDoesNotParseSkipsToTheNextAd() throws Exception {
        // A NAST ad followed by a 2000 ms MP4 ad; the markup file is HTML, which does not parse as
        // NAST markup.
        final PolymorphicAdsContainer container = place(nast(Ads.unit(AdManager.AdType.RECTANGLE_MOVIE,
                new JSONObject().put("adId", 1).put("acttt", 3), mp4(2, 2000)))
                .put("files", new JSONObject().put("/media/markup", "<html>no ad</html>").put("/media/2.png", "cover")));
        surface(container);
        // Four progress reports mean the MP4 ad played through.
        runUntil("the next ad played", () -> server.received("/measure/vc").size() == 4);
        // The markup is fetched once and not retried.
        assertEquals(1, server.received("/media/markup").size());
        // The first player created plays the MP4 ad, so no player was made for the NAST video.
        assertEquals(MEDIA + "2.mp4", shadowOf(players.get(0)).getSourceUri().toString());
        assertFalse(shown(container, "rectangle_nast_view"));
    }
}
