/*
 * Tests that a URL carried by the launching intent replaces the local start page when the
 * whitelist's launch_url rules allow it. The URL can arrive as an encoded url query parameter of
 * the data URI, as the URL extra, or as extras marking a start from a notification.
 * shownAfterLaunch starts a loaded activity, reads its URL and tears the activity down, so several
 * launches can follow one another in a single test. The last case instead delivers a new intent to
 * an activity that is still running.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenmero.app.ui.activities.BaseAppActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J13: the URL that the launching intent names is loaded in place of the start page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchUrlTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /** The URL that the app shows when launched with the intent; the activity is ended after. */
    private static String shownAfterLaunch(Intent intent) throws Exception {
        final ActivityController<? extends Activity> controller = AppHost.startLoaded(intent);
        final String url = AppHost.loadedUrl(controller.get());
        // Destroys the activity so the next launch in the same test gets a fresh one.
        controller.pause().stop().destroy();
        return url;
    }

    @Test
    public void theDataUrlTheUrlExtraAndANotificationUrlPassTheLaunchUrlScope() throws Exception {
        final File web = AppHost.extractedWebDir();
        Files.write(new File(web, "whitelist.xml").toPath(), ("<fenmero-whitelist><allowed>*</allowed>"
                + "<rules scope=\"launch_url\"><allowed>https://open.example/*</allowed></rules>"
                + "</fenmero-whitelist>").getBytes(StandardCharsets.UTF_8));
        final String startPage = Uri.fromFile(new File(web, "index.html")).toString();

        assertEquals("https://open.example/a", shownAfterLaunch(AppHost.launchIntent()
                .setData(Uri.parse("bsoku://open?url=https%3A%2F%2Fopen.example%2Fa"))));
        // other.example falls outside the launch_url rules, so the start page index.html in the
        // extracted web dir is shown.
        assertEquals(startPage, shownAfterLaunch(AppHost.launchIntent()
                .setData(Uri.parse("bsoku://open?url=https%3A%2F%2Fother.example%2Fa"))));
        assertEquals("https://open.example/b", shownAfterLaunch(AppHost.launchIntent()
                .putExtra(BaseAppActivity.INTENT_STRING_EXTRA_KEY_URL, "https://open.example/b")));
        assertEquals("https://open.example/c", shownAfterLaunch(AppHost.launchIntent()
                .setAction(BaseAppActivity.ACTION_NOTIFICATION)
                .putExtra(BaseAppActivity.INTENT_STRING_EXTRA_KEY_START_PARAM, BaseAppActivity.INTENT_STRING_EXTRA_VALUE_FROM_NOTIFICATION)
                .putExtra(BaseAppActivity.INTENT_STRING_EXTRA_KEY_URL, "https://open.example/c")));

        final ActivityController<? extends Activity> running = AppHost.startLoaded(AppHost.launchIntent());
        // A URL in a new intent to the running activity is loaded too, not only one given at
        // creation.
        running.newIntent(AppHost.launchIntent().putExtra(BaseAppActivity.INTENT_STRING_EXTRA_KEY_URL, "https://open.example/d"));
        assertEquals("https://open.example/d", AppHost.loadedUrl(running.get()));
    }

    @Test
    public void aLaunchUrlIsLoadedOnTheVeryFirstRunToo() throws Exception {
        // No web dir is prepared before this launch, yet the URL from the data URI is still
        // loaded.
        assertEquals("https://open.example/first", shownAfterLaunch(AppHost.launchIntent()
                .setData(Uri.parse("bsoku://open?url=https%3A%2F%2Fopen.example%2Ffirst"))));
    }
}
