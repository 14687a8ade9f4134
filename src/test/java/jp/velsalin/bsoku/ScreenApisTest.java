/*
 * Calls the list, splash screen and slide menu APIs through Page.exec on the bridge and checks the
 * native screens they open and how each call settles. A call that opens a screen records the
 * started intent; the test builds that activity itself with Robolectric, operates it and, for the
 * list, hands its result back to the main activity so the pending call settles. Images are real
 * PNGs written under the extracted web directory, and FileImageDecoder lets Robolectric decode
 * files given by URI. Each test ends the app process afterwards.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmero.app.R;
import com.fenmero.app.api.list.ListApiActivity;
import com.fenmero.app.contents.SlideMenuItem;
import com.fenmero.app.ui.activities.SplashScreenActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J41 list, J48 slide menu and J49 splash screen: the page's screens, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Recorder.class, ScreenApisTest.FileImageDecoder.class})
public class ScreenApisTest {

    /**
     * Decodes an image file that an ImageView is given by URI: Robolectric's image decoder lacks
     * the native method that Android 15 calls for a file, so the file is read as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * minSdk 35 keeps the override to the levels named above; the 8192-byte array is the read
         * buffer handed to the stream overload of nCreate in ShadowImageDecoder.
         */
        @Implementation(minSdk = 35)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
        }
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    // A default TYPE_INT_RGB image is all black; the tests only check the decoded drawable's size
    // and orientation.
    private static byte[] png(int width, int height) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void writePng(File web, String path, int width, int height) throws Exception {
        final File file = new File(web, path);
        // Creates the img or slide_menu directories first, since Files.write needs the parent to
        // exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(width, height));
    }

    private static Page page(Activity activity) {
        return new Page(activity);
    }

    private static String outcome(String transactionId) throws Exception {
        // Page.settled returns the record of how the call ended; in these tests outcome is
        // nativeResolve or nativeReject.
        return Page.settled(transactionId).getString("outcome");
    }

    private static JSONObject row(String title, String picture) throws Exception {
        // Every field is filled, so the list type alone decides which parts of a row are shown.
        return new JSONObject().put("title", title).put("subtitle", title + " sub").put("valuetitle", title + " value").put("picture", picture);
    }

    private static String parts(View row) {
        final StringBuilder shown = new StringBuilder();
        // The ids follow the letters T, S, V and P, so a row showing title and picture reads TP.
        final int[] ids = {R.id.fenmero_list_item_title, R.id.fenmero_list_item_subtitle, R.id.fenmero_list_item_value_title, R.id.fenmero_list_item_image};
        for (int i = 0; i < ids.length; i++) {
            // A part counts as shown unless it is GONE, so an invisible but laid-out part still
            // adds its letter.
            shown.append(row.findViewById(ids[i]).getVisibility() == View.GONE ? "" : "TSVP".substring(i, i + 1));
        }
        return shown.toString();
    }

    @Test
    public void theListShowsTitlesValuesAndLocalAndHttpPicturesAndTheTappedRowsIndexGoesBack() throws Exception {
        final File web = AppHost.extractedWebDir();
        writePng(web, "img/a.png", 20, 20);
        final byte[] picture = png(30, 30);
        // Port 0 lets the system pick a free port, read back by getAddress to build row B's
        // picture URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b.png", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        try {
            final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
            // Type 8 shows all four parts, matching TSVP in the next test.
            final String call = page(main).exec("fenmero.list", "show", new JSONObject().put("type", 8).put("title", "Pick one")
                    .put("listData", new JSONArray().put(row("A", "img/a.png"))
                            .put(row("B", "http://127.0.0.1:" + server.getAddress().getPort() + "/b.png"))), "list");
            // The list is started for a result; Robolectric records the intent and the test builds
            // the activity from it.
            final ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
            final Activity list = Robolectric.buildActivity(ListApiActivity.class, shown.intent).setup().get();
            assertEquals("Pick one", list.getTitle().toString());
            final ViewGroup rows = list.findViewById(R.id.fenmero_list_fragment);
            assertEquals(2, rows.getChildCount());
            assertEquals("A sub", ((TextView) rows.getChildAt(0).findViewById(R.id.fenmero_list_item_subtitle)).getText().toString());
            assertEquals("B value", ((TextView) rows.getChildAt(1).findViewById(R.id.fenmero_list_item_value_title)).getText().toString());
            // The local picture is set by the time the list is set up, while the HTTP picture
            // becomes visible only after the fetch, hence the wait.
            assertTrue(((ImageView) rows.getChildAt(0).findViewById(R.id.fenmero_list_item_image)).getDrawable() != null);
            assertTrue(AppHost.runUntil(() -> ((ImageView) rows.getChildAt(1).findViewById(R.id.fenmero_list_item_image)).getVisibility() == View.VISIBLE,
                    Duration.ofSeconds(10)));
            // 30 is the served PNG's width, so the drawable came from the HTTP server and not from
            // the 20-pixel local file.
            assertEquals(30, ((ImageView) rows.getChildAt(1).findViewById(R.id.fenmero_list_item_image)).getDrawable().getIntrinsicWidth());

            // Tapping the second row finishes the list; delivering its result to the main activity
            // settles the call with index 1, counted from 0.
            rows.getChildAt(1).performClick();
            assertTrue(list.isFinishing());
            shadowOf(main).receiveResult(shown.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            assertEquals(1, Page.settled(call).getJSONObject("result").getInt("index"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachListTypeShowsItsPartsOfARowAndBackRejects() throws Exception {
        writePng(AppHost.extractedWebDir(), "img/a.png", 20, 20);
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        final Page page = page(main);
        // Read at type - 1, which works as bits: 1 adds the subtitle, 2 the value and 4 the
        // picture, so type 6 gives 5 = 4 + 1 and reads TSP.
        final String[] expected = {"T", "TS", "TV", "TSV", "TP", "TSP", "TVP", "TSVP"};
        for (int type = 1; type <= 8; type++) {
            final String call = page.exec("fenmero.list", "show", new JSONObject().put("type", type)
                    .put("listData", new JSONArray().put(row("A", "img/a.png"))), "list");
            final ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
            final ActivityController<ListApiActivity> list = Robolectric.buildActivity(ListApiActivity.class, shown.intent).setup();
            assertEquals("type " + type, expected[type - 1], parts(((ViewGroup) list.get().findViewById(R.id.fenmero_list_fragment)).getChildAt(0)));

            // Back finishes the list without a choice, so the call is rejected.
            list.get().getOnBackPressedDispatcher().onBackPressed();
            assertTrue(list.get().isFinishing());
            shadowOf(main).receiveResult(shown.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
            assertEquals("nativeReject", outcome(call));
            // Each list activity is destroyed before the next exec opens another.
            list.pause().stop().destroy();
        }
    }

    @Test
    public void theSplashScreenShowsTheImageOfTheOrientationUntilItsTimeoutOrHide() throws Exception {
        final File web = AppHost.extractedWebDir();
        writePng(web, "img/port.png", 30, 60);
        writePng(web, "img/land.png", 60, 30);
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        final Page page = page(main);
        // show resolves at once; the splash activity is then built from the intent it started.
        assertEquals("nativeResolve", outcome(page.exec("fenmero.splashscreen", "show",
                new JSONObject().put("portrait", "img/port.png").put("landscape", "img/land.png").put("timeout", 2000), "splash")));
        final Intent show = shadowOf(main).getNextStartedActivity();

        final ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, show).setup();
        final Drawable portrait = ((ImageView) splash.get().findViewById(R.id.fenmero_splash_screen_image)).getDrawable();
        // The portrait file is 30 by 60, so a taller-than-wide drawable shows it was chosen.
        assertTrue(portrait.getIntrinsicHeight() > portrait.getIntrinsicWidth());
        // With a 2000 ms timeout the splash is still up at 1900 ms and finished 200 ms later.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertFalse(splash.get().isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(splash.get().isFinishing());
        // hide resolves and starts the splash again with an intent that makes it finish as soon as
        // it is created.
        assertEquals("nativeResolve", outcome(page.exec("fenmero.splashscreen", "hide", new JSONObject(), "splash")));
        assertTrue(Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(main).getNextStartedActivity()).create().get().isFinishing());

        // Landscape qualifiers before building a second splash from the same show intent select
        // the 60 by 30 image.
        RuntimeEnvironment.setQualifiers("+land");
        final ActivityController<SplashScreenActivity> shown = Robolectric.buildActivity(SplashScreenActivity.class, show).setup();
        final Drawable landscape = ((ImageView) shown.get().findViewById(R.id.fenmero_splash_screen_image)).getDrawable();
        assertTrue(landscape.getIntrinsicWidth() > landscape.getIntrinsicHeight());
        assertEquals("nativeResolve", outcome(page.exec("fenmero.splashscreen", "hide", new JSONObject(), "splash")));
        // A hide delivered to a running splash through newIntent finishes it as well.
        shown.newIntent(shadowOf(main).getNextStartedActivity());
        assertTrue(shown.get().isFinishing());
    }

    private static String shownMenu(Activity main) {
        // The scroll view's first child holds one child per menu item, each tagged with its
        // SlideMenuItem.
        final ViewGroup items = (ViewGroup) ((ViewGroup) main.findViewById(R.id.fenmeroSlideMenuScrollTop)).getChildAt(0);
        final StringBuilder shown = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            shown.append(i > 0 ? "," : "").append(((SlideMenuItem) items.getChildAt(i).getTag()).image);
        }
        return shown.toString();
    }

    @Test
    public void theSlideMenuIsReadSetAndResetByThePageAndKeptForTheContents() throws Exception {
        final File web = AppHost.extractedWebDir();
        // The config's default menu has two items, home to index.html and news to news.html.
        AppHost.writeConfig(web, "NATIVE_SLIDE_MENU", "true", "NATIVE_SLIDE_MENU_DEFAULT_COUNT", "2",
                "NATIVE_SLIDE_MENU_DEFAULT_IMAGES", "home,news", "NATIVE_SLIDE_MENU_DEFAULT_URLS", "index.html,news.html");
        // Each image name needs both a normal and a _selected file.
        for (String name : new String[] {"home", "news", "star"}) {
            writePng(web, "slide_menu/" + name + ".png", 40, 40);
            writePng(web, "slide_menu/" + name + "_selected.png", 40, 40);
        }
        final ActivityController<? extends Activity> first = AppHost.startLoaded(AppHost.launchIntent());
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.fenmeroSlideMenuScrollTop).getVisibility());
        assertEquals("home,news", shownMenu(first.get()));
        Page page = page(first.get());
        final String current = page.exec("fenmero.slidemenu", "getCurrentMenu", new JSONObject(), "menu");
        assertEquals("[{\"image\":\"home\",\"url\":\"index.html\"},{\"image\":\"news\",\"url\":\"news.html\"}]",
                Page.settled(current).getJSONArray("result").toString());

        final JSONArray menu = new JSONArray().put(new JSONObject().put("image", "star").put("url", "star.html"))
                .put(new JSONObject().put("image", "home").put("url", "index.html"));
        assertEquals("nativeResolve", outcome(page.exec("fenmero.slidemenu", "setMenu", new JSONObject().put("menu", menu), "menu")));
        assertEquals("star,home", shownMenu(first.get()));
        // An image name with no files is rejected; the restart below still shows star,home, so the
        // rejected menu replaced nothing.
        assertEquals("nativeReject", outcome(page.exec("fenmero.slidemenu", "setMenu", new JSONObject()
                .put("menu", new JSONArray().put(new JSONObject().put("image", "none").put("url", "x.html"))), "menu")));
        first.pause().stop().destroy();

        // A new launch keeps the menu set before, and resetMenu then returns to the config's two
        // defaults.
        final Activity again = AppHost.startLoaded(AppHost.launchIntent()).get();
        assertEquals("star,home", shownMenu(again));
        page = page(again);
        assertEquals("nativeResolve", outcome(page.exec("fenmero.slidemenu", "resetMenu", new JSONObject(), "menu")));
        assertEquals("home,news", shownMenu(again));
    }
}
