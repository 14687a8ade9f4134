package jp.velsalin.bsoku;

import android.app.Activity;

import com.fenmero.app.FenmeroBuildConfig;
import com.fenmero.app.contents.ContentsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;
import standin.ContentsUpdateStandIn;

/**
 * Starts the program under Robolectric, as Android starts it, and prints what the screen shows:
 *   flock /tmp/https443.lock mvn -B test -Dtest=AppStart [-Dupdate.zip=<zip> -Dupdate.version=2]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The update API's stand-in offers the contents zip of -Dupdate.zip (version -Dupdate.version,
        // encrypted with -Dupdate.encrypted=true); with none the app keeps its bundled contents.
        final ContentsUpdateStandIn updateApi = ContentsUpdateStandIn.start();
        // Without -Dupdate.zip nothing is offered. The zip path resolves against basedir, which
        // Maven sets to the project folder; without basedir it resolves against the working
        // folder. The version defaults to 2.
        if (System.getProperty("update.zip") != null) {
            updateApi.offer(FenmeroBuildConfig.BUILD_UUID, Long.getLong("update.version", 2), Files.readAllBytes(
                    Paths.get(System.getProperty("basedir", "")).resolve(System.getProperty("update.zip"))), false, false, Boolean.getBoolean("update.encrypted"));
        }
        // The ad server's stand-in serves the ad units of stubs/standin/adserver.json.
        final AdServer adServer = AdServer.start(new File(System.getProperty("basedir", ""), "stubs/standin/adserver.json"));
        final Activity activity = AppHost.startLauncher().get();
        // The limit is 60 s here, against startLoaded's 30 s. A missed load is printed instead of
        // failing the test.
        final boolean loaded = AppHost.runUntil(() -> AppHost.loadedUrl(activity) != null, Duration.ofSeconds(60));
        // The banner wait's result is ignored: the screen is printed whether or not a banner
        // appeared within 10 s.
        AppHost.runUntil(() -> !Ads.shown(activity.getWindow().getDecorView(), "banner_web_view").isEmpty(), Duration.ofSeconds(10));
        System.out.println("started " + activity.getApplication().getClass().getName() + " / " + activity.getClass().getName());
        System.out.println(AppHost.describe(activity.getWindow().getDecorView()));
        System.out.println(loaded ? "loaded " + AppHost.loadedUrl(activity) : "no page loaded within 60 s");
        System.out.println("contents version " + ContentsManager.getInstance().getCurrentContentsInfo(activity).localVersion);
        updateApi.stop();
        adServer.stop();
    }
}
