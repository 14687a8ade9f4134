/*
 * Checks how navigations of the shown web view are routed. Each test passes a URL and that web
 * view to AppHost.navigate. It then reads the outcome from the activity Robolectric recorded as
 * started, from the fragment under the container tag, or from the URL that AppHost reports as
 * loaded. Whitelist tests write whitelist.xml into the extracted web directory before launching,
 * and pull to refresh is switched on the same way with a config value. @After ends the app process
 * after each test.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmero.app.api.console.ConsoleLogManager;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.ui.fragments.WebViewFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** J06: the page's navigations routed by AppWebViewClient, and pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private static WebView webView(Activity activity) {
        // The web view that AppHost.findWebView finds in the activity's decor view.
        return AppHost.findWebView(activity.getWindow().getDecorView());
    }

    private static File web(Activity activity) {
        // The web directory of the current contents, where page2.html and page3.html are looked
        // up.
        return ContentsManager.getInstance().getCurrentContents(activity).getWebDir(activity);
    }

    /** The file that the shown web view last loaded. */
    private static File loadedFile(Activity activity) {
        // Turns the loaded file URI back into a File for comparison.
        return new File(Uri.parse(AppHost.loadedUrl(activity)).getPath());
    }

    @Test
    public void launchParametersOpenTheBrowserACustomTabANewWebViewOrLoadAUrl() throws Exception {
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        final ShadowActivity shadow = shadowOf(activity);

        // launch_browser=yes hands the URL to an ACTION_VIEW activity, with that parameter
        // removed.
        assertTrue(AppHost.navigate(webView(activity), "https://example.com/b?q=1&launch_browser=yes"));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/b?q=1", started.getDataString());

        // launch_chrome_tab=yes starts a custom tab intent, marked by EXTRA_SESSION, again without
        // the parameter.
        assertTrue(AppHost.navigate(webView(activity), "https://example.com/c?q=2&launch_chrome_tab=yes"));
        started = shadow.getNextStartedActivity();
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("https://example.com/c?q=2", started.getDataString());

        // A url parameter on a local page loads the named page from the web directory, here
        // page3.html, once the looper runs.
        assertTrue(AppHost.navigate(webView(activity), Uri.fromFile(new File(web(activity), "page2.html")) + "?url=page3.html"));
        ShadowLooper.idleMainLooper();
        assertEquals(new File(web(activity), "page3.html"), loadedFile(activity));

        // new_webview=yes replaces the WebViewFragment under the container tag and loads the
        // stripped URL in the new fragment.
        final WebViewFragment before = (WebViewFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("com.fenmero.fragment.container");
        assertTrue(AppHost.navigate(webView(activity), "https://example.com/d?q=3&new_webview=yes"));
        ShadowLooper.idleMainLooper();
        assertNotSame(before, ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("com.fenmero.fragment.container"));
        assertEquals("https://example.com/d?q=3", AppHost.loadedUrl(activity));

        // A plain URL loads in place and starts no activity.
        assertTrue(AppHost.navigate(webView(activity), "https://example.com/plain"));
        assertEquals("https://example.com/plain", AppHost.loadedUrl(activity));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void pdfMailAndOtherSchemesGoToTheirApps() throws Exception {
        final File web = AppHost.extractedWebDir();
        // A file that starts like a PDF, placed in the web directory.
        Files.write(new File(web, "doc.pdf").toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        final ShadowActivity shadow = shadowOf(activity);

        // A local PDF is copied into cache/pdf_cache and opened through a content URI of the
        // jp.velsalin.bsoku.provider authority, with type application/pdf.
        assertTrue(AppHost.navigate(webView(activity), Uri.fromFile(new File(web, "doc.pdf")).toString()));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        assertEquals("content://jp.velsalin.bsoku.provider/pdf_cache/doc.pdf", started.getDataString());
        assertTrue(new File(activity.getCacheDir(), "pdf_cache/doc.pdf").isFile());

        // mailto: starts an intent that carries an ACTION_SEND intent in EXTRA_INTENT, with the
        // address in EXTRA_EMAIL and the subject taken from the query.
        assertTrue(AppHost.navigate(webView(activity), "mailto:someone@example.com?subject=Hello"));
        final Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("someone@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Other schemes such as tel: go to an ACTION_VIEW activity with the URI unchanged.
        assertTrue(AppHost.navigate(webView(activity), "tel:0123"));
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:0123", started.getDataString());
    }

    @Test
    public void theWhitelistScopesAllowAndBlockNavigations() throws Exception {
        final File web = AppHost.extractedWebDir();
        Files.write(new File(web, "whitelist.xml").toPath(), ("<fenmero-whitelist>"
                + "<allowed>https://allowed.example/*</allowed>"
                + "<rules scope=\"urlscheme\"><allowed>tel:*</allowed></rules>"
                + "</fenmero-whitelist>").getBytes(StandardCharsets.UTF_8));
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();

        // The app's own local page loads even though the whitelist lists no file URLs.
        assertTrue(AppHost.navigate(webView(activity), Uri.fromFile(new File(web, "page2.html")).toString()));
        assertEquals(new File(web, "page2.html"), loadedFile(activity));
        assertTrue(AppHost.navigate(webView(activity), "https://allowed.example/a"));
        assertEquals("https://allowed.example/a", AppHost.loadedUrl(activity));

        // A blocked page is taken over and not loaded: the web view must not go on to load it.
        assertTrue(AppHost.navigate(webView(activity), "https://blocked.example/a"));
        assertEquals("https://allowed.example/a", AppHost.loadedUrl(activity));
        // The block is written to the console log of the current contents, and its last entry
        // names the blocked URL.
        final String contentsId = ContentsManager.getInstance().getCurrentContents(activity).getContentsId();
        final ConsoleLogManager log = ConsoleLogManager.getInstance();
        assertTrue(log.getLogAt(contentsId, log.getLogCount(contentsId) - 1).message.contains("https://blocked.example/a"));

        assertTrue(AppHost.navigate(webView(activity), "tel:0123"));
        assertEquals("tel:0123", shadowOf(activity).getNextStartedActivity().getDataString());
        // market: is not in the urlscheme rules, so no activity is started and the page stays.
        assertTrue(AppHost.navigate(webView(activity), "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://allowed.example/a", AppHost.loadedUrl(activity));
    }

    @Test
    public void aPrettyPrintedWhitelistAllowsTheAddressOnItsOwnLine() throws Exception {
        // The address sits on its own line between indented tags, and the surrounding whitespace
        // must not stop the match.
        Files.write(new File(AppHost.extractedWebDir(), "whitelist.xml").toPath(), ("<fenmero-whitelist>\n"
                + "    <allowed>\n        https://allowed.example/*\n    </allowed>\n"
                + "    <allowed format=\"wildcards\">https://wild.example/*</allowed>\n"
                + "</fenmero-whitelist>\n").getBytes(StandardCharsets.UTF_8));
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();

        assertTrue(AppHost.navigate(webView(activity), "https://allowed.example/a"));
        assertEquals("https://allowed.example/a", AppHost.loadedUrl(activity));
        // A rule that names the wildcard format is still read as wildcards.
        assertTrue(AppHost.navigate(webView(activity), "https://wild.example/a"));
        assertEquals("https://wild.example/a", AppHost.loadedUrl(activity));
    }

    @Test
    public void pullToRefreshReloadsThePageWhenTheConfigAsks() throws Exception {
        // PULL_TO_REFRESH set to true in the contents config makes the fragment's root view a
        // SwipeRefreshLayout.
        AppHost.writeConfig(AppHost.extractedWebDir(), "PULL_TO_REFRESH", "true");
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        final WebView webView = webView(activity);
        final WebViewFragment fragment = (WebViewFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("com.fenmero.fragment.container");
        final View root = fragment.getView();
        assertTrue(root instanceof SwipeRefreshLayout);

        // A refresh reloads the web view once and disables the layout until the page finishes.
        fragment.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(root.isEnabled());
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // Reporting the page as finished through the web view's client enables the layout again.
        client.onPageFinished(webView, AppHost.loadedUrl(activity));
        assertTrue(root.isEnabled());
    }
}
