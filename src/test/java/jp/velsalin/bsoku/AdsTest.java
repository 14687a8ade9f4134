/*
 * Runs the ad SDK inside the app under Robolectric against a local AdServer. Each test checks the
 * request bodies the server received on each path, the creatives the screen shows, and the URL a
 * tap hands to another app. A test starts the server with a JSON object that maps ad codes to
 * units, launches the app's first screen through AppHost, then runs the main looper until a
 * condition holds. That screen places the main banner itself; other formats go into a new
 * container through Ads.place. After every test the server is stopped and AppHost ends the
 * process.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ad.control.AdEventDispatcher;
import ads.ui.AdManager;
import ads.ui.AdPauseListener;
import ads.ui.PolymorphicAdsContainer;
import app.ad.enums.WebResource;
import standin.AdServer;

/**
 * The ad SDK joined to the app: the main screen places the banner that the app's resources set,
 * other formats are placed through AdManager, all against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Set by start, or directly by the test that needs the activity controller; it is still null
     * if a test fails before either, which endProcess checks.
     */
    private AdServer server;

    /**
     * The server starts before the launcher screen because that screen places the main banner as
     * it starts, so the server must be up for its first requests.
     */
    private Activity start(JSONObject units) throws Exception {
        server = AdServer.start(units);
        return AppHost.startLauncher().get();
    }

    /**
     * Fails with the message if the condition is still false after the 20 seconds that
     * AppHost.runUntil allows.
     */
    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        assertTrue(what, AppHost.runUntil(done, Duration.ofSeconds(20)));
    }

    /**
     * Runs the app for the given milliseconds of uptime. The condition is only the clock, so the
     * result is ignored; for example, runFor(8000) lets more than a 5-second banner's time pass.
     */
    private static void runFor(long millis) throws InterruptedException {
        final long end = SystemClock.uptimeMillis() + millis;
        AppHost.runUntil(() -> SystemClock.uptimeMillis() >= end, Duration.ofSeconds(20));
    }

    @After
    public void endProcess() throws Exception {
        if (server != null) {
            server.stop();
        }
        AppHost.endProcess();
    }

    @Test
    public void theMainScreenShowsItsBannerAndReportsIt() throws Exception {
        // Landscape qualifier; the ad request must then carry scrOri 2.
        RuntimeEnvironment.setQualifiers("+land");
        final ConnectivityManager connectivity = (ConnectivityManager) AppHost.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network becomes the active one and is reported as cnnTp 2 below.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The unit's urlScm list names an app that is not installed, then the app's own package,
        // so the detect result reports ins 0 and then ins 1.
        final Activity activity = start(new JSONObject().put(Ads.mainCode(), Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 30))
                .put("urlScm", new JSONArray().put("com.example.game").put(AppHost.application().getPackageName()))));

        runUntil("banner shown", () -> "A".equals(Ads.shownText(activity.getWindow().getDecorView(), "banner_web_view")));
        runUntil("impression", () -> server.received("/measure/imp").size() == 1);

        // The first /init body must name the ad code, this package, os 2, and the advertising id
        // that Play services gives for the activity.
        final JSONObject init = server.received("/init").get(0);
        assertEquals(Ads.mainCode(), init.getString("untId"));
        assertEquals("jp.velsalin.bsoku", init.getJSONObject("app").getString("bunId"));
        assertEquals(2, init.getInt("os"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), init.getString("idfa"));
        assertEquals("[{\"urlScm\":\"com.example.game\",\"ins\":0},{\"urlScm\":\"jp.velsalin.bsoku\",\"ins\":1}]",
                server.received("/init/detect").get(0).getJSONArray("rslt").toString());
        final JSONObject request = server.received("/ad/request").get(0);
        assertEquals(1, request.getInt("adTp"));
        assertEquals("shipped test mode", 1, request.getInt("tst"));
        assertEquals("landscape", 2, request.getInt("scrOri"));
        assertEquals("wifi", 2, request.getInt("cnnTp"));
        assertEquals("ad tracking not limited", 0, request.getInt("lmt"));
        final JSONObject impression = server.received("/measure/imp").get(0);
        assertEquals(1, impression.getInt("adId"));
        // The transaction id must be the ad code followed by "-1" for this impression of ad 1.
        assertEquals(Ads.mainCode() + "-1", impression.getString("trnId"));

        // Ads.tap presses at (5, 5). The info icon must not cover that point, so the tap below
        // reaches the ad and opens its click URL.
        final View infoIcon = activity.findViewById(Ads.id("info_icon_view"));
        final Rect bounds = new Rect();
        infoIcon.getHitRect(bounds);
        assertFalse("the ad's top-left corner is the ad's", bounds.contains(5, 5));
        Ads.tap(activity.findViewById(Ads.id("banner_web_view")));
        assertEquals("https://adserver.example/click/1", Ads.opened());

        // The icon's first child is the label that slides, and frames must be drawn for its scroll
        // to move. At rest only part of it is on screen; after a click and 500 ms all of it is. A
        // second click then opens the info page.
        final View label = ((ViewGroup) infoIcon).getChildAt(0);
        Ads.frames(activity, 100);
        assertTrue("a part in view at rest", infoIcon.isShown() && label.getGlobalVisibleRect(bounds) && bounds.width() < label.getWidth());
        infoIcon.performClick();
        Ads.frames(activity, 500);
        assertTrue("slid out", label.getGlobalVisibleRect(bounds) && bounds.width() == label.getWidth());
        infoIcon.performClick();
        assertEquals(WebResource.INFO_ICON_URL.getValue(), Ads.opened());
    }

    @Test
    public void aBannerWhosePageFailsToLoadIsNotCountedButOneWhoseImageFailsIs() throws Exception {
        final Activity activity = start(new JSONObject().put(Ads.mainCode(),
                Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 5), Ads.ad(2, "B", 5))));
        final View screen = activity.getWindow().getDecorView();
        // loaded does not report the page finished, so the image error reaches A while its page is
        // still loading; A must still be counted. B later fails as the main frame, also before its
        // page is reported finished.
        runUntil("A loaded", () -> loaded(activity, "A"));
        Ads.loadError(activity.findViewById(Ads.id("banner_web_view")), "https://adserver.example/media/a.png", false);
        runUntil("A shown", () -> "A".equals(Ads.shownText(screen, "banner_web_view")));
        runUntil("B loaded", () -> loaded(activity, "B"));
        Ads.loadError(activity.findViewById(Ads.id("banner_web_view")), "about:blank", true);
        // Reports B's page finished after its error. The following second gives time for any
        // impression, and only ad 1 may be counted.
        Ads.shown(screen, "banner_web_view");
        runFor(1000);
        // optInt gives 0 for a body without adId, so such a body would show up in the list as 0.
        assertEquals("[1]", server.received("/measure/imp").stream().map(body -> body.optInt("adId")).toList().toString());
    }

    /** Whether the main banner's web view is loading the creative with the text, not yet reported finished. */
    private static boolean loaded(Activity activity, String text) {
        // The web view or its client may not exist yet while the SDK builds the banner, hence the
        // null checks; ">A<" matches only the creative "<html>A</html>" that Ads.ad builds.
        final WebView web = activity.findViewById(Ads.id("banner_web_view"));
        return web != null && shadowOf(web).getWebViewClient() != null && shadowOf(web).getLastLoadData() != null
                && shadowOf(web).getLastLoadData().data.contains(">" + text + "<");
    }

    @Test
    public void initRefusedForAnotherAppPlacesNoAd() throws Exception {
        // The unit answers for another package, so init is refused for this app.
        final Activity activity = start(new JSONObject().put(Ads.mainCode(),
                Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 30)).put("app", "com.example.other")));
        runUntil("init answered", () -> server.received("/init").size() == 1);
        // For five more seconds, no ad request may follow the refused init.
        runFor(5000);
        assertTrue(server.received("/ad/request").isEmpty());
        assertTrue(Ads.shown(activity.getWindow().getDecorView(), "banner_web_view").isEmpty());
    }

    @Test
    public void initRefusedWithoutPlayServicesSendsNothing() throws Exception {
        // Without Play services the SDK must refuse init before sending anything. The listener is
        // set for the main code before the launcher starts, so the failure callback is not missed.
        PlayServices.absent();
        final List<String> init = new ArrayList<>();
        AdEventDispatcher.setListener(new AdPauseListener() {
            @Override public void onSuccessInitRequest(String adCode, AdManager.AdType adType) { }
            @Override public void onFailureInitRequest(String adCode, AdManager.AdType adType) { init.add(adCode); }
        }, Ads.mainCode());
        start(new JSONObject().put(Ads.mainCode(), Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 30))));
        runUntil("init refused", () -> !init.isEmpty());
        assertTrue(server.received("/init").isEmpty());
        assertTrue(server.received("/ad/request").isEmpty());
    }

    @Test
    public void requestsSayWhenTheUserLimitsAdTracking() throws Exception {
        // With ad tracking limited, the request must carry lmt 1, where the first test expects 0.
        PlayServices.limitAdTracking();
        start(new JSONObject().put(Ads.mainCode(), Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 30))));
        runUntil("ad request", () -> server.received("/ad/request").size() == 1);
        assertEquals(1, server.received("/ad/request").get(0).getInt("lmt"));
    }

    @Test
    public void noAdsAndErrorsShowTheNoAdImageWhichOpensTheOfflinePage() throws Exception {
        // the main banner's unit has no ads; the second banner's unit is for another format (a validation error)
        final Activity activity = start(new JSONObject().put(Ads.mainCode(), Ads.unit(AdManager.AdType.BANNER))
                .put("double", Ads.unit(AdManager.AdType.DOUBLE_SIZE_BANNER, Ads.ad(1, "A", 30))));
        // Placed as BANNER while its unit is a DOUBLE_SIZE_BANNER, which gives the validation
        // error; the main screen's own container gets the empty unit.
        final View error = Ads.place(activity, "double", AdManager.AdType.BANNER);
        final View empty = activity.findViewById(Ads.id("fenmero_ads_container"));
        runUntil("no-ad images", () -> empty.findViewById(Ads.id("banner_image_view")).isShown()
                && error.findViewById(Ads.id("banner_image_view")).isShown());
        // Both placements still sent their ad request, and neither shows a web view.
        assertEquals(2, server.received("/ad/request").size());
        assertTrue(Ads.shown(activity.getWindow().getDecorView(), "banner_web_view").isEmpty());

        Ads.tap(empty.findViewById(Ads.id("banner_image_view")));
        assertEquals(WebResource.OFFLINE_AD_URL.getValue(), Ads.opened());
    }

    @Test
    public void bannersRotateInTheirOrderForTheirSecondsThenReload() throws Exception {
        final Activity activity = start(new JSONObject().put(Ads.mainCode(),
                Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 5), Ads.ad(2, "B", 10))));
        final View screen = activity.getWindow().getDecorView();
        runUntil("A", () -> "A".equals(Ads.shownText(screen, "banner_web_view")));
        final long shownA = SystemClock.uptimeMillis();
        // Debug logging must be off as shipped. It is turned on after A is shown, so the reload
        // request that follows B gets logged.
        assertTrue("debug off as shipped", Ads.polyLog().isEmpty());
        AdManager.setDebug(true);
        runUntil("B", () -> "B".equals(Ads.shownText(screen, "banner_web_view")));
        final long shownB = SystemClock.uptimeMillis();
        runUntil("A again", () -> "A".equals(Ads.shownText(screen, "banner_web_view")));
        // Times are rounded to whole seconds by adding 500 ms before dividing: a gap of 5400 ms
        // gives 5900 / 1000 = 5.
        assertEquals(5, (shownB - shownA + 500) / 1000);
        assertEquals(10, (SystemClock.uptimeMillis() - shownB + 500) / 1000);
        // After the last ad the unit is requested again, which is why A comes back, so there are
        // two requests in all.
        assertEquals("reloaded after the last ad", 2, server.received("/ad/request").size());
        assertTrue(Ads.polyLog().contains("PolyLog: [AD] url: https://adserver.example/api/ad/request"));
    }

    @Test
    public void anAdForAnInstalledAppIsSkippedUnlessRtntn() throws Exception {
        final PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(AppHost.application().getPackageManager()).installPackage(installed);
        // Both ads point at an installed package. A carries rtntn 1 and is shown; B does not and
        // is skipped. With no ad left, the no-ad image shows instead of any web view.
        final Activity activity = start(new JSONObject().put(Ads.mainCode(), Ads.unit(AdManager.AdType.BANNER,
                Ads.ad(1, "A", 5).put("urlScm", "com.example.installed").put("rtntn", 1),
                Ads.ad(2, "B", 5).put("urlScm", "com.example.installed"))));
        final View screen = activity.getWindow().getDecorView();
        runUntil("A, for the installed app with rtntn 1", () -> "A".equals(Ads.shownText(screen, "banner_web_view")));
        runUntil("B skipped", () -> activity.findViewById(Ads.id("banner_image_view")).isShown());
        assertTrue(Ads.shown(screen, "banner_web_view").isEmpty());
    }

    @Test
    public void theMainBannerPausesWithTheScreenAndIsReleasedWithIt() throws Exception {
        // The server is started here instead of through start because the test needs the
        // launcher's controller to pause and resume the screen.
        server = AdServer.start(new JSONObject().put(Ads.mainCode(),
                Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 5), Ads.ad(2, "B", 5))));
        final ActivityController<? extends Activity> controller = AppHost.startLauncher();
        final View screen = controller.get().getWindow().getDecorView();
        runUntil("A", () -> "A".equals(Ads.shownText(screen, "banner_web_view")));
        controller.pause();
        // Eight paused seconds are longer than A's 5, so A still showing means rotation stopped.
        runFor(8000);
        assertEquals("paused", "A", Ads.shownText(screen, "banner_web_view"));
        controller.resume();
        runUntil("B after the resume", () -> "B".equals(Ads.shownText(screen, "banner_web_view")));

        // After this screen is destroyed, a new launcher screen must get its banner again.
        controller.pause().stop().destroy();
        final View next = AppHost.startLauncher().get().getWindow().getDecorView();
        runUntil("placed again on the next screen", () -> Ads.shownText(next, "banner_web_view") != null);
    }

    @Test
    public void doubleSizeBannerIsShownTappedAndFlushed() throws Exception {
        final Activity activity = start(new JSONObject().put("double", Ads.unit(AdManager.AdType.DOUBLE_SIZE_BANNER, Ads.ad(1, "A", 30))));
        final PolymorphicAdsContainer container = Ads.place(activity, "double", AdManager.AdType.DOUBLE_SIZE_BANNER);
        runUntil("shown", () -> "A".equals(Ads.shownText(container, "double_size_banner_web_view")));
        Ads.tap(container.findViewById(Ads.id("double_size_banner_web_view")));
        assertEquals("https://adserver.example/click/1", Ads.opened());

        // Flushing the code must remove the ad's views from the container within a short run.
        AdManager.flush("double");
        runFor(100);
        assertEquals("removed from its container", 0, container.getChildCount());
    }

    @Test
    public void rectangleBannerIsShownReportedTappedAndPausedThroughAdManager() throws Exception {
        final Activity activity = start(new JSONObject().put("rect",
                Ads.unit(AdManager.AdType.RECTANGLE_BANNER, Ads.ad(1, "A", 5), Ads.ad(2, "B", 5))));
        final PolymorphicAdsContainer container = Ads.place(activity, "rect", AdManager.AdType.RECTANGLE_BANNER);
        runUntil("shown", () -> "A".equals(Ads.shownText(container, "rectangle_banner_web_view")));
        runUntil("impression", () -> server.received("/measure/imp").size() == 1);
        Ads.tap(container.findViewById(Ads.id("rectangle_banner_web_view")));
        assertEquals("https://adserver.example/click/1", Ads.opened());

        // Pause and resume by ad code through AdManager; the 8 seconds again exceed A's 5.
        AdManager.pause("rect");
        runFor(8000);
        assertEquals("paused", "A", Ads.shownText(container, "rectangle_banner_web_view"));
        AdManager.resume("rect");
        runUntil("B after the resume", () -> "B".equals(Ads.shownText(container, "rectangle_banner_web_view")));
    }

    @Test
    public void rectangleBannerSkipsAnAdForAnInstalledAppToTheNext() throws Exception {
        final PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(AppHost.application().getPackageManager()).installPackage(installed);
        // A points at an installed package and has no rtntn, so the rectangle banner must go
        // straight to B.
        final Activity activity = start(new JSONObject().put("rect", Ads.unit(AdManager.AdType.RECTANGLE_BANNER,
                Ads.ad(1, "A", 5).put("urlScm", "com.example.installed"), Ads.ad(2, "B", 5))));
        final PolymorphicAdsContainer container = Ads.place(activity, "rect", AdManager.AdType.RECTANGLE_BANNER);
        runUntil("B", () -> "B".equals(Ads.shownText(container, "rectangle_banner_web_view")));
    }

    @Test
    public void twinPanelDealsItsAdsToTwoPanels() throws Exception {
        final Activity activity = start(new JSONObject().put("twin",
                Ads.unit(AdManager.AdType.TWIN_PANEL, Ads.ad(1, "A", 30), Ads.ad(2, "B", 30))));
        final PolymorphicAdsContainer container = Ads.place(activity, "twin", AdManager.AdType.TWIN_PANEL);
        // The two ads are dealt one per panel in order: A to the left, B to the right.
        runUntil("left A, right B", () -> "A".equals(Ads.shownText(container, "twin_panel_left_piece_web_view"))
                && "B".equals(Ads.shownText(container, "twin_panel_right_piece_web_view")));
        Ads.tap(container.findViewById(Ads.id("twin_panel_right_piece_web_view")));
        assertEquals("https://adserver.example/click/2", Ads.opened());
    }

    @Test
    public void infeedAsksWithItsSizeLayoutAndImagePosition() throws Exception {
        final Activity activity = start(new JSONObject().put("infeed", Ads.unit(AdManager.AdType.INFEED, Ads.ad(1, "A", 30))));
        final PolymorphicAdsContainer container = Ads.place(activity, "infeed", AdManager.AdType.INFEED);
        runUntil("shown", () -> "A".equals(Ads.shownText(container, "infeed_web_view")));
        // The ext field is compared as an exact string, so both its key order and its values must
        // match.
        assertEquals("{\"inf\":{\"bcls\":\"infeed layout-left align-middle\",\"bsz\":{\"w\":0,\"h\":120},\"isz\":90,\"lo\":1,\"ipos\":1}}",
                server.received("/ad/request").get(0).getString("ext"));
        assertTrue("info icon away from the ad image", container.findViewById(Ads.id("infeed_info_icon_align_right")).isShown());
        Ads.tap(container.findViewById(Ads.id("infeed_web_view")));
        assertEquals("https://adserver.example/click/1", Ads.opened());
    }

    @Test
    public void carouselPagesEachAdWithItsFooterButton() throws Exception {
        final Activity activity = start(new JSONObject().put("carousel", Ads.unit(AdManager.AdType.CAROUSEL,
                Ads.ad(1, "A", 30).put("ttl", "Picks"), Ads.ad(2, "B", 30).put("bdy", "Second").put("btxt", "Get")).put("isp", 1)));
        final PolymorphicAdsContainer container = Ads.place(activity, "carousel", AdManager.AdType.CAROUSEL);
        runUntil("pages", () -> Ads.shown(container, "carousel_web_view").equals(List.of("A", "B")));
        assertEquals("Picks", ((TextView) container.findViewById(Ads.id("carousel_header_text"))).getText().toString());
        final ViewPager pager = container.findViewById(Ads.id("carousel_view_pager"));
        // The pager's second child is taken as the second ad's page.
        final View second = pager.getChildAt(1);
        assertEquals("Second", ((TextView) second.findViewById(Ads.id("carousel_footer_text"))).getText().toString());
        second.findViewById(Ads.id("carousel_footer_button")).performClick();
        assertEquals("https://adserver.example/click/2", Ads.opened());
    }
}
