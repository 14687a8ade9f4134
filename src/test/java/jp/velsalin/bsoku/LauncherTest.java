/*
 * Tests the in-app browser activity in both ways it opens: the page calls the fenmero.launcher API
 * through Page, or the main web view navigates to a URL carrying launch_webview. Each test takes
 * the intent the main activity started, launches it through AppHost, and checks the loaded URL,
 * which bars are shown and their colour, and how the activity closes. Further tests cover the
 * urlScheme call with whitelist rules kept per API name, and the custom tab path, whose closing
 * reaches the page as an event. Page.settled and Page.events read back the results of the calls.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.fenmero.app.R;
import com.fenmero.app.ui.activities.LauncherActivity;
import com.fenmero.app.ui.fragments.WebViewFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J10 and J40: the in-app browser (LauncherActivity), started by the page's URL or by the Launcher API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class LauncherTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /**
     * Uses the same lookup under the decor view for both the main and the launcher activity.
     */
    private static WebView webView(Activity activity) {
        return AppHost.findWebView(activity.getWindow().getDecorView());
    }

    @Test
    public void theLauncherApiOpensTheUrlWithToolbarColourAndInjectionScriptWithoutTabs() throws Exception {
        // Tabs are turned on with two tabs for the main app, so the hidden tab bar in the launcher
        // is a real check.
        AppHost.writeConfig(AppHost.extractedWebDir(), "NATIVE_TAB_BAR", "true", "NATIVE_TAB_COUNT", "2");
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        // Asks for a red toolbar and a script to run once the page has finished loading.
        final String call = new Page(main).exec("fenmero.launcher", "webview", new JSONObject()
                .put("url", "https://example.com/news").put("toolbarColor", "#FF0000").put("injectionScript", "mark()"), "launcher");
        // The call settles successfully as soon as the intent is started, before the launcher
        // activity exists.
        assertEquals("nativeResolve", Page.settled(call).getString("outcome"));
        final Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric does not start the next activity by itself, so the test launches it from the
        // recorded intent.
        final Activity launcher = AppHost.startLoaded(started).get();
        assertEquals("https://example.com/news", AppHost.loadedUrl(launcher));
        assertEquals(View.GONE, launcher.findViewById(R.id.fenmeroTabBarBottom).getVisibility());
        assertTrue(((FragmentActivity) launcher).getSupportFragmentManager()
                .findFragmentByTag("com.fenmero.fragment.container") instanceof WebViewFragment);
        final View bar = launcher.findViewById(R.id.fenmeroNavigationBarBottom);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // #FF0000 read as ARGB gives 0xFFFF0000, which is opaque red.
        assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());

        // Fires page-finished by hand, which is the point at which the injection script is
        // evaluated.
        shadowOf(webView(launcher)).getWebViewClient().onPageFinished(webView(launcher), "https://example.com/news");
        assertEquals("mark()", shadowOf(webView(launcher)).getLastEvaluatedJavascript());

        // The close button on the bottom bar ends the launcher.
        bar.findViewById(R.id.fenmeroNaviBarCloseButton).performClick();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aPageOpensTheLauncherWithItsToolbarPositionAndClosesIt() throws Exception {
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        // launch_webview=top opens the launcher with its bar at the top, and the marker parameter
        // is stripped from the URL it loads, leaving ?b=1.
        AppHost.navigate(webView(main), "https://example.com/a?b=1&launch_webview=top");
        final Activity launcher = AppHost.startLoaded(shadowOf(main).getNextStartedActivity()).get();
        assertEquals("https://example.com/a?b=1", AppHost.loadedUrl(launcher));
        final View top = launcher.findViewById(R.id.fenmeroNavigationBarTop);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.fenmeroNaviBarCloseButton).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.fenmeroNavigationBarBottom).getVisibility());

        // A close_webview URL finishes only the launcher; the main activity stays and starts
        // nothing new.
        assertTrue(AppHost.navigate(webView(launcher), "https://example.com/done?close_webview=yes"));
        // Runs posted work before checking that the launcher is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.isFinishing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void urlSchemeStartsTheAppThatTakesTheUrlAndBothCallsKeepToTheirWhitelistNames() throws Exception {
        Files.write(new File(AppHost.extractedWebDir(), "whitelist.xml").toPath(), ("<fenmero-whitelist><allowed>*</allowed>"
                + "<rules scope=\"api\" api=\"fenmero.launcher.urlscheme\"><allowed>geo:*</allowed><allowed>market:*</allowed></rules>"
                + "<rules scope=\"api\" api=\"fenmero.launcher.webview\"><allowed>https://example.com/*</allowed></rules>"
                + "</fenmero-whitelist>").getBytes(StandardCharsets.UTF_8));
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        // The device has a maps app for geo: URLs and none for market: URLs.
        final ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        final IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        // With activity checking on, starting an intent that no activity resolves throws instead
        // of passing silently.
        shadowOf(main.getApplication()).checkActivities(true);
        final Page page = new Page(main);

        assertEquals("nativeResolve", Page.settled(page.exec("fenmero.launcher", "urlScheme", new JSONObject().put("url", "geo:35.6,139.7"), "l")).getString("outcome"));
        assertEquals(Uri.parse("geo:35.6,139.7"), shadowOf(main).getNextStartedActivity().getData());
        // market: passes the whitelist, but no activity takes it, so the call fails with
        // NOT_FOUND.
        final JSONObject notFound = Page.settled(page.exec("fenmero.launcher", "urlScheme", new JSONObject().put("url", "market:app"), "l"));
        assertEquals("NOT_FOUND", notFound.getString("error"));
        // tel: is outside the urlScheme rules, so it is blocked before any start.
        final JSONObject blocked = Page.settled(page.exec("fenmero.launcher", "urlScheme", new JSONObject().put("url", "tel:117"), "l"));
        assertEquals("WHITELIST_BLOCKED", blocked.getString("error"));
        // other.example is outside the webview rules, even though the page-wide rule allows
        // anything.
        final JSONObject blockedPage = Page.settled(page.exec("fenmero.launcher", "webview", new JSONObject().put("url", "https://other.example/"), "l"));
        assertEquals("WHITELIST_BLOCKED", blockedPage.getString("error"));
        // Of the four calls, only the geo: one started an activity, and that intent was already
        // taken above.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aChromeCustomTabOpensTheUrlAndItsClosingReachesThePage() throws Exception {
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        final Page page = new Page(main);
        // With chromeTab true, the URL goes to a custom tab started for a result, not to the
        // launcher activity.
        final String call = page.exec("fenmero.launcher", "webview", new JSONObject().put("url", "https://example.com/tab").put("chromeTab", true), "l");
        assertEquals("nativeResolve", Page.settled(call).getString("outcome"));
        final ShadowActivity.IntentForResult tab = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Uri.parse("https://example.com/tab"), tab.intent.getData());
        // The session extra marks the view intent as a custom tab request.
        assertTrue(tab.intent.hasExtra("android.support.customtabs.extra.SESSION"));
        // No close event is raised while the tab is open.
        assertEquals(0, Page.events("webview-web-1", "onWebViewClosed").size());

        // Returning a result, here a cancel, counts as the tab closing and raises exactly one
        // onWebViewClosed event on the page.
        shadowOf(main).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, Page.events("webview-web-1", "onWebViewClosed").size());
    }
}
