package jp.velsalin.bsoku;

import android.app.Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric, as Android starts it, and prints what the screen shows:
 *   mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        final Activity activity = AppHost.startLauncher().get();
        final boolean loaded = AppHost.runUntil(() -> AppHost.loadedUrl(activity) != null, Duration.ofSeconds(60));
        System.out.println("started " + activity.getApplication().getClass().getName() + " / " + activity.getClass().getName());
        System.out.println(AppHost.describe(activity.getWindow().getDecorView()));
        System.out.println(loaded ? "loaded " + AppHost.loadedUrl(activity) : "no page loaded within 60 s");
    }
}
