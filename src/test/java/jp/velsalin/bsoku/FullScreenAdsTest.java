/*
 * Checks each full-screen format end to end. start() serves the given units and launches the main
 * screen, place() installs a recording listener for a code and registers and loads it,
 * AdManager.show displays it, and the test then runs the looper clock until a dialog fragment, an
 * overlay window or a recorded callback appears. Two lists are shared across each test: events,
 * the SDK's callbacks in call order for every code, and players, each MediaPlayer in creation
 * order. Movies start only after surface() reports their TextureView surfaces. Movie formats are
 * shown in landscape, which landscape() sets before placing.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenmero.app.R;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ad.control.AdEventDispatcher;
import ad.fullscreen.view.AdFragment;
import ads.ui.AdDisplayListener;
import ads.ui.AdEventListener;
import ads.ui.AdFullListener;
import ads.ui.AdLifecycleListener;
import ads.ui.AdManager;
import ads.ui.AdPauseListener;
import ads.ui.AdStateListener;
import ads.ui.AdTypeProvider;
import jp.co.cydalor.polymorphicads.view.common.FSHeadsUpView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;
import standin.AdServer;

/**
 * The full-screen formats registered, loaded and shown through AdManager on the started program's
 * main screen, against the stand-in ad server, which also serves the movies and images. The host's
 * listener records the SDK's events by their callbacks' names. Robolectric draws no video, so the
 * device reports each movie view's surface, and its media player plays any movie for 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {

    /**
     * Base of the movie, banner and icon URLs. The server's "files" entries name the matching
     * paths, for example /media/1.mp4.
     */
    private static final String MEDIA = "https://adserver.example/media/";

    private AdServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Callback method names from the listener of every placed code, in call order. Several codes
     * share this one list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled by the create listener set in start(), so players.get(0) is the first player created
     * and get(1) the next.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private void start(JSONObject units) throws Exception {
        // Every data source, known or not, plays as a 3000 ms movie. A test may replace the
        // provider after start(), as the error and long-movie tests do.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Started before launch, with the units keyed by their codes.
        server = AdServer.start(units);
        controller = AppHost.startLauncher();
        activity = controller.get();
    }

    /** Registers and loads the code's full-screen ad, the host listening to its events. */
    private void place(String code, AdManager.AdType format, AdTypeProvider options) {
        // The listener is a dynamic proxy over the five listener interfaces. Each SDK callback
        // adds its method name to events, while equals and hashCode answer by identity. It is set
        // for this code only.
        AdEventDispatcher.setListener((AdEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AdPauseListener.class,
                AdDisplayListener.class, AdFullListener.class, AdStateListener.class, AdLifecycleListener.class}, (proxy, method, args) ->
                method.getDeclaringClass() != Object.class ? events.add(method.getName())
                        : method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy)), code);
        // Options may be null for the format's defaults. load starts the request at once, before
        // any show.
        AdManager.register(activity, code, format, options);
        AdManager.load(code);
    }

    /**
     * The unit of a movie ad: its movie (served, or not found), click URL, texts, end card's banner
     * and icon.
     */
    private static JSONObject movie(AdManager.AdType format, boolean served) throws Exception {
        // One ad with id 1. The "files" entry decides whether the server has the movie: the real
        // path /media/1.mp4 when served, otherwise only /media/none, so the movie's URL finds
        // nothing.
        return Ads.unit(format, new JSONObject().put("adId", 1).put("cttDt", MEDIA + "1.mp4").put("clcUrl", "https://adserver.example/click/1")
                .put("ttl", "Title").put("bdy", "Body").put("mbrUrl", MEDIA + "banner.html").put("miconUrl", MEDIA + "icon.png").put("ass", 1))
                .put("files", new JSONObject().put(served ? "/media/1.mp4" : "/media/none", "movie"));
    }

    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Runs the clock until done holds, failing with the given description after 20 s of it.
        assertTrue(what, AppHost.runUntil(done, Duration.ofSeconds(20)));
    }

    private static void runFor(long millis) throws InterruptedException {
        // Runs the clock for the given milliseconds. The result is ignored, since that time always
        // arrives.
        final long end = SystemClock.uptimeMillis() + millis;
        AppHost.runUntil(() -> SystemClock.uptimeMillis() >= end, Duration.ofSeconds(20));
    }

    /** The dialog fragment of the tag, or null. */
    private Fragment dialog(String tag) {
        final Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // Only a fragment whose dialog is showing counts, so a dismissed fragment that is still
        // attached reads as null. The tag must name a DialogFragment that has a dialog.
        return (fragment != null && ((DialogFragment) fragment).getDialog().isShowing()) ? fragment : null;
    }

    /** The dialog fragment of the tag in the code's ad fragment (the movie screens), or null. */
    private Fragment dialog(AdManager.AdType format, String tag) {
        // The code's ad fragment is tagged "fs_ad_view" plus the format's id and must already
        // exist. Its child fragment is returned whether showing or not.
        return activity.getFragmentManager().findFragmentByTag("fs_ad_view" + format.getId()).getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The view of the type in a window of its own over the screen, or null. */
    private <T extends View> T window(Class<T> type) {
        // The shadow keeps listing views that were added through the activity's window manager, so
        // only attached ones count. The first match wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (type.isInstance(view) && view.isAttachedToWindow()) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static View find(View root, String idName) {
        // Ids are looked up by name through Ads.id.
        return root.findViewById(Ads.id(idName));
    }

    /** The device reports the surfaces of the movie views under the view. */
    private static void surface(View view) {
        // Each TextureView at any depth is told its surface is ready at 640 × 360. Its surface
        // texture listener must already be set.
        if (view instanceof TextureView) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surface(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** In landscape, places the picture-in-picture movie and shows it, once downloaded, in its heads-up window. */
    private FSPInPHeadsUpView showPictureInPicture() throws InterruptedException {
        // Landscape comes first, before the code is registered.
        landscape();
        place("pip", AdManager.AdType.PICTURE_IN_PICTURE_MOVIE, null);
        // The show waits for onReadyPlayMovie, the SDK's signal that the movie is ready.
        runUntil("movie downloaded", () -> events.contains("onReadyPlayMovie"));
        AdManager.show("pip");
        // The heads-up view lives in a window of its own, not among the activity's views, so
        // window() is what finds it.
        runUntil("heads-up", () -> window(FSPInPHeadsUpView.class) != null);
        return window(FSPInPHeadsUpView.class);
    }

    /** The user holds the device in landscape, as the movies ask. */
    private void landscape() {
        // Switches the resource qualifiers to landscape and turns the default display by 90
        // degrees, so configuration and display agree.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    }

    @After
    public void endProcess() throws Exception {
        // The create listener is static in ShadowMediaPlayer. Clearing it keeps later tests from
        // adding to this test's list.
        ShadowMediaPlayer.setCreateListener(null);
        // server is still null if start() failed before starting it.
        if (server != null) {
            server.stop();
        }
        AppHost.endProcess();
    }

    @Test
    public void interstitialShowsItsAdAndAsksBeforeOpeningItWithTheEventsInOrder() throws Exception {
        // btyp 2 is expected to pick the fsad_button_2_now_download image for the action button.
        start(new JSONObject().put("inter", Ads.unit(AdManager.AdType.INTERSTITIAL, Ads.ad(1, "A", 30).put("bdy", "Body").put("btyp", 2))));
        place("inter", AdManager.AdType.INTERSTITIAL, null);
        AdManager.show("inter");
        // "Shown" means the dialog is showing and its web view shows the ad's text "A".
        runUntil("shown", () -> dialog("interstitial_fragment") != null && "A".equals(Ads.shownText(dialog("interstitial_fragment").getView(), "interstitial_web_view")));
        final View view = dialog("interstitial_fragment").getView();
        assertEquals("Body", ((TextView) find(view, "interstitial_body_text_view")).getText().toString());
        assertEquals(R.drawable.fsad_button_2_now_download, shadowOf(((ImageButton) find(view, "interstitial_button")).getDrawable()).getCreatedFromResId());
        // Exactly one impression is reported for the shown ad.
        runUntil("impression", () -> server.received("/measure/imp").size() == 1);

        // Tapping the ad does not open it at once. A two-button confirmation appears inside the
        // interstitial, and only its confirm button opens the click URL.
        Ads.tap(find(view, "interstitial_web_view"));
        runFor(100);
        final Fragment confirm = dialog("interstitial_fragment").getChildFragmentManager().findFragmentByTag("interstitial_two_button_fragment");
        find(confirm.getView(), "interstitial_two_button_web").performClick();
        assertEquals("https://adserver.example/click/1", Ads.opened());
        runFor(100);
        assertNull("closed with its confirmation", dialog("interstitial_fragment"));
        // Exact equality: these five callbacks, in this order, and no others for the whole test.
        assertEquals(List.of("onSuccessInitRequest", "onSuccessResponseAdRequest", "onSuccessShowAd", "onSuccessClickAd", "onCloseAd"), events);
    }

    @Test
    public void popupOpensItsAdFromItsDownloadButton() throws Exception {
        start(new JSONObject().put("pop", Ads.unit(AdManager.AdType.POPUP, Ads.ad(1, "A", 30).put("ttl", "Title").put("bdy", "Body"))));
        place("pop", AdManager.AdType.POPUP, null);
        AdManager.show("pop");
        runUntil("shown", () -> dialog("popup_fragment") != null);
        final AlertDialog popup = (AlertDialog) ((DialogFragment) dialog("popup_fragment")).getDialog();
        assertEquals("Title", ((TextView) popup.findViewById(Ads.id("popup_dialog_title"))).getText().toString());
        assertEquals("Body", ((TextView) popup.findViewById(Ads.id("popup_dialog_message"))).getText().toString());
        // The positive button opens the click URL and dismisses the popup.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertEquals("https://adserver.example/click/1", Ads.opened());
        assertNull(dialog("popup_fragment"));
        // One impression, counted once the popup has closed.
        assertEquals(1, server.received("/measure/imp").size());
    }

    @Test
    public void slideInSlidesOverOtherAppsForItsDisplayTimeAndOpensItsAdOnTap() throws Exception {
        // Slide-ins draw over other apps, so the overlay permission is granted first. Without it
        // the SDK only reports onNotUseOverlay, as slideInWithoutTheOverlayPermissionIsNotShown
        // checks.
        ShadowSettings.setCanDrawOverlays(true);
        start(new JSONObject().put("slide", Ads.unit(AdManager.AdType.SLIDE_IN, Ads.ad(1, "A", 30).put("cttDt", MEDIA + "icon.png").put("ttl", "Title"))
                .put("files", new JSONObject().put("/media/icon.png", "icon"))));
        place("slide", AdManager.AdType.SLIDE_IN, new AdTypeProvider(AdTypeProvider.AdFormat.SLIDE_IN) {
            @Override
            public void setUp(AdFragment.AdFragmentBuilder builder) {
                // A display time of 2, measured below in seconds.
                builder.setDisplayTime(2);
            }
        });
        runUntil("image downloaded", () -> events.contains("onSuccessResponseAdRequest"));
        AdManager.show("slide");
        runUntil("shown", () -> window(FSHeadsUpView.class) != null);
        final FSHeadsUpView slideIn = window(FSHeadsUpView.class);
        // An overlay window above other apps, not a window of the activity.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) slideIn.getLayoutParams()).type);
        final View title = find(slideIn, "slide_in_title");
        assertEquals("Title", ((TextView) title).getText().toString());
        // A tap 5 pixels inside the title's corner opens the ad and then dismisses the slide-in.
        Ads.tap(slideIn, title.getLeft() + 5, title.getTop() + 5);
        assertEquals("https://adserver.example/click/1", Ads.opened());
        runUntil("dismissed", () -> window(FSHeadsUpView.class) == null);

        AdManager.show("slide");
        runUntil("shown again", () -> window(FSHeadsUpView.class) != null);
        final long shown = SystemClock.uptimeMillis();
        runUntil("dismissed after its display time", () -> window(FSHeadsUpView.class) == null);
        // Whole seconds between showing and dismissal: any time from 2000 to 2999 ms gives 2, for
        // example 2500 / 1000 = 2.
        assertEquals(2, (SystemClock.uptimeMillis() - shown) / 1000);
    }

    @Test
    public void forceMoviePlaysMutedToItsEndCardWhileOtherAdsWait() throws Exception {
        // Three codes: the movie under test, plus an interstitial and a banner that must wait
        // while it plays.
        start(new JSONObject().put("movie", movie(AdManager.AdType.FORCE_MOVIE, true))
                .put("inter", Ads.unit(AdManager.AdType.INTERSTITIAL, Ads.ad(2, "B", 30))).put("banner", Ads.unit(AdManager.AdType.BANNER, Ads.ad(3, "C", 30))));
        landscape();
        place("inter", AdManager.AdType.INTERSTITIAL, null);
        // The interstitial is placed before the movie, so it is loaded when shown during playback.
        place("movie", AdManager.AdType.FORCE_MOVIE, null);
        runUntil("movie downloaded", () -> events.contains("onReadyPlayMovie"));
        AdManager.show("movie");
        runUntil("movie screen", () -> dialog(AdManager.AdType.FORCE_MOVIE, "force_movie_fragment") != null);
        final View screen = dialog(AdManager.AdType.FORCE_MOVIE, "force_movie_fragment").getView();
        // The movie starts only once its surface is reported.
        surface(screen);
        runUntil("playing", () -> !players.isEmpty() && players.get(0).isPlaying());
        // The movie starts muted at volume 0, and the sound button raises the volume to 1.
        assertEquals(0f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        find(screen, "movie_view_sound_button").performClick();
        assertEquals("sound on", 1f, shadowOf(players.get(0)).getLeftVolume(), 0f);

        // During playback neither gets through within a second: the interstitial does not show,
        // and the banner sends no /init request for its code.
        AdManager.show("inter");
        Ads.place(activity, "banner", AdManager.AdType.BANNER);
        runFor(1000);
        assertNull("the interstitial waits", dialog("interstitial_fragment"));
        assertTrue("no new placement", server.received("/init").stream().noneMatch(body -> body.optString("untId").equals("banner")));

        // The end card is awaited after the 3 s movie.
        runUntil("end card", () -> dialog("force_movie_finish_fragment") != null);
        final View endCard = dialog("force_movie_finish_fragment").getView();
        assertEquals("Title", ((TextView) find(endCard, "force_movie_finish_title")).getText().toString());
        assertEquals(MEDIA + "banner.html", shadowOf((WebView) find(endCard, "force_movie_finish_banner")).getLastLoadedUrl());
        // Four view reports, with tpt values 1 to 4 in that order, and one amd report must have
        // reached the server by the end card.
        assertEquals("[1, 2, 3, 4]", server.received("/measure/vc").stream().map(body -> body.optInt("tpt")).toList().toString());
        assertEquals(1, server.received("/measure/amd").size());
        find(endCard, "force_movie_finish_button").performClick();
        assertEquals("https://adserver.example/click/1", Ads.opened());
        assertTrue(events.contains("onCompletePlayMovie"));

        // After the movie, showing the interstitial again works.
        AdManager.show("inter");
        runUntil("the interstitial after the movie", () -> dialog("interstitial_fragment") != null);
    }

    @Test
    public void forceMovieThatFailsWhilePlayingClosesWithoutReportingItPlayed() throws Exception {
        start(new JSONObject().put("movie", movie(AdManager.AdType.FORCE_MOVIE, true)));
        // An I/O error one second into the 3 s movie. This provider replaces the one start() set.
        final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        landscape();
        place("movie", AdManager.AdType.FORCE_MOVIE, null);
        runUntil("movie downloaded", () -> events.contains("onReadyPlayMovie"));
        AdManager.show("movie");
        runUntil("movie screen", () -> dialog(AdManager.AdType.FORCE_MOVIE, "force_movie_fragment") != null);
        surface(dialog(AdManager.AdType.FORCE_MOVIE, "force_movie_fragment").getView());
        runUntil("playing", () -> !players.isEmpty() && players.get(0).isPlaying());
        runUntil("closed after the error", () -> dialog(AdManager.AdType.FORCE_MOVIE, "force_movie_fragment") == null);
        // Enough time for a full 3 s movie to have reached its end card, which must not appear.
        runFor(3000);
        assertNull("no end card", dialog("force_movie_finish_fragment"));
        assertFalse(events.contains("onCompletePlayMovie"));
        // No tpt 4 report, the last one a full play sends in the test above.
        assertTrue(server.received("/measure/vc").stream().noneMatch(body -> body.optInt("tpt") == 4));
    }

    @Test
    public void pictureInPictureMovieExpandsFromItsCornerToFullScreenAndItsEndCard() throws Exception {
        // The picture-in-picture heads-up is an overlay window too.
        ShadowSettings.setCanDrawOverlays(true);
        start(new JSONObject().put("pip", movie(AdManager.AdType.PICTURE_IN_PICTURE_MOVIE, true)));
        final FSPInPHeadsUpView headsUp = showPictureInPicture();
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) headsUp.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        surface(headsUp);
        // Half the display width minus half the window width, the x of a horizontally centred
        // window. For example, an 800-pixel display and a 320-pixel window give 400 - 160 = 240.
        // Once playing, x must be at most that and y above 0.
        final int right = activity.getWindowManager().getDefaultDisplay().getWidth() / 2 - params.width / 2;
        runUntil("playing in its corner", () -> !players.isEmpty() && players.get(0).isPlaying() && params.x <= right && params.y > 0);

        // Tapping the corner window expands it. The heads-up window goes away and the full-screen
        // movie fragment takes its place, which needs a surface of its own.
        Ads.tap(headsUp);
        runUntil("full screen", () -> dialog(AdManager.AdType.PICTURE_IN_PICTURE_MOVIE, "pinp_movie_fragment") != null);
        assertNull(window(FSPInPHeadsUpView.class));
        surface(dialog(AdManager.AdType.PICTURE_IN_PICTURE_MOVIE, "pinp_movie_fragment").getView());
        runUntil("end card", () -> dialog("pinp_movie_finish_fragment") != null);
        final View endCard = dialog("pinp_movie_finish_fragment").getView();
        assertEquals("Body", ((TextView) find(endCard, "force_movie_finish_body")).getText().toString());
        find(endCard, "force_movie_finish_button").performClick();
        assertEquals("https://adserver.example/click/1", Ads.opened());
        // Only the presence of these callbacks is checked here, not their order.
        assertTrue(events.containsAll(List.of("onExpandedAdView", "onCompletePlayMovie", "onSuccessClickAd")));
    }

    @Test
    public void pictureInPictureFullScreenMoviePausesAndResumesWithTheScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start(new JSONObject().put("pip", movie(AdManager.AdType.PICTURE_IN_PICTURE_MOVIE, true)));
        // A 30 s movie, so playback cannot end during the pause checks. It replaces the 3 s
        // default from start().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        final FSPInPHeadsUpView headsUp = showPictureInPicture();
        surface(headsUp);
        runUntil("playing in its corner", () -> !players.isEmpty() && players.get(0).isPlaying());
        Ads.tap(headsUp);
        runUntil("full screen", () -> dialog(AdManager.AdType.PICTURE_IN_PICTURE_MOVIE, "pinp_movie_fragment") != null);
        final View screen = dialog(AdManager.AdType.PICTURE_IN_PICTURE_MOVIE, "pinp_movie_fragment").getView();
        surface(screen);
        // Full screen creates a second player, and that one must be playing.
        runUntil("playing full screen", () -> players.size() == 2 && players.get(1).isPlaying());

        controller.pause();
        runFor(100);
        // 100 ms after the activity pauses, the full-screen player must have stopped.
        assertFalse("paused with the screen", players.get(1).isPlaying());
        controller.resume();
        runUntil("playing again", () -> players.get(1).isPlaying());
    }

    @Test
    public void interstitialSkipsItsFirstShowsThenWaitsForItsInterval() throws Exception {
        start(new JSONObject().put("inter", Ads.unit(AdManager.AdType.INTERSTITIAL, Ads.ad(1, "A", 30))));
        place("inter", AdManager.AdType.INTERSTITIAL, new AdTypeProvider(AdTypeProvider.AdFormat.INTERSTITIAL) {
            @Override
            public void setUp(AdFragment.AdFragmentBuilder builder) {
                // Skips the first show, then requires 3 s between shows.
                builder.setSkipCount(1).setIntervalTime(3);
            }
        });
        AdManager.show("inter");
        runUntil("skip count", () -> events.contains("onSkipShowAd"));
        // Within the interval the second show is skipped too, making two onSkipShowAd.
        AdManager.show("inter");
        runFor(200);
        assertEquals("interval not yet passed", 2, events.stream().filter("onSkipShowAd"::equals).count());
        // Real time passes here, not the looper clock that runFor advances.
        Thread.sleep(3000);
        AdManager.show("inter");
        runUntil("shown", () -> dialog("interstitial_fragment") != null);
    }

    @Test
    public void slideInWithoutTheOverlayPermissionIsNotShown() throws Exception {
        // Same kind of unit as the slide-in test, but the overlay permission is never granted.
        start(new JSONObject().put("slide", Ads.unit(AdManager.AdType.SLIDE_IN, Ads.ad(1, "A", 30).put("cttDt", MEDIA + "icon.png"))
                .put("files", new JSONObject().put("/media/icon.png", "icon"))));
        place("slide", AdManager.AdType.SLIDE_IN, null);
        runUntil("image downloaded", () -> events.contains("onSuccessResponseAdRequest"));
        AdManager.show("slide");
        // The SDK reports that it cannot use the overlay, and no heads-up window appears.
        runUntil("not used overlay", () -> events.contains("onNotUseOverlay"));
        assertNull(window(FSHeadsUpView.class));
    }

    @Test
    public void forceMovieThatFailsToDownloadIsNotShown() throws Exception {
        start(new JSONObject().put("movie", movie(AdManager.AdType.FORCE_MOVIE, false)));
        place("movie", AdManager.AdType.FORCE_MOVIE, null);
        // With the movie not served, preparing fails and onReadyPlayMovie never comes.
        runUntil("failed to prepare", () -> events.contains("onFailurePrepareMovie"));
        AdManager.show("movie");
        // One second of clock after show, and still no movie screen in the code's ad fragment.
        runFor(1000);
        assertNull(dialog(AdManager.AdType.FORCE_MOVIE, "force_movie_fragment"));
        assertFalse(events.contains("onReadyPlayMovie"));
    }
}
