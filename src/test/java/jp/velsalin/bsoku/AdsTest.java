package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ads.ui.AdManager;
import ads.ui.PolymorphicAdsContainer;
import app.ad.enums.WebResource;
import standin.AdServer;

/**
 * The ad SDK joined to the app: the main screen places the banner that the app's resources set,
 * other formats are placed through AdManager, all against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private AdServer server;

    private Activity start(JSONObject units) throws Exception {
        server = AdServer.start(units);
        return AppHost.startLauncher().get();
    }

    private static void runUntil(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        assertTrue(what, AppHost.runUntil(done, Duration.ofSeconds(20)));
    }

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
        RuntimeEnvironment.setQualifiers("+land");
        final ConnectivityManager connectivity = (ConnectivityManager) AppHost.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final Activity activity = start(new JSONObject().put(Ads.mainCode(), Ads.unit(AdManager.AdType.BANNER, Ads.ad(1, "A", 30))
                .put("urlScm", new org.json.JSONArray().put("com.example.game").put(AppHost.application().getPackageName()))));

        runUntil("banner shown", () -> "A".equals(Ads.shownText(activity.getWindow().getDecorView(), "banner_web_view")));
        runUntil("impression", () -> server.received("/measure/imp").size() == 1);

        final JSONObject init = server.received("/init").get(0);
        assertEquals(Ads.mainCode(), init.getString("untId"));
        assertEquals("jp.velsalin.bsoku", init.getJSONObject("app").getString("bunId"));
        assertEquals(2, init.getInt("os"));
        assertEquals("", init.getString("idfa"));
        assertEquals("[{\"urlScm\":\"com.example.game\",\"ins\":0},{\"urlScm\":\"jp.velsalin.bsoku\",\"ins\":1}]",
                server.received("/init/detect").get(0).getJSONArray("rslt").toString());
        final JSONObject request = server.received("/ad/request").get(0);
        assertEquals(1, request.getInt("adTp"));
        assertEquals("shipped test mode", 1, request.getInt("tst"));
        assertEquals("landscape", 2, request.getInt("scrOri"));
        assertEquals("wifi", 2, request.getInt("cnnTp"));
        final JSONObject impression = server.received("/measure/imp").get(0);
        assertEquals(1, impression.getInt("adId"));
        assertEquals(Ads.mainCode() + "-1", impression.getString("trnId"));

        Ads.tap(activity.findViewById(Ads.id("banner_web_view")));
        assertEquals("https://adserver.example/click/1", Ads.opened());

        final View infoIcon = activity.findViewById(Ads.id("info_icon_view"));
        assertTrue(infoIcon.isShown());
        Ads.frames(activity, 100);
        infoIcon.performClick();
        Ads.frames(activity, 500);
        infoIcon.performClick();
        assertEquals(WebResource.INFO_ICON_URL.getValue(), Ads.opened());
    }
}
