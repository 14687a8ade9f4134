/*
 * Checks that Android's answer to the page's file chooser, and network loss and return, reach the
 * app's web view. Each test starts the app loaded through AppHost, then stands in for Android by
 * calling the web view's WebChromeClient or the ConnectivityManager's registered network callbacks
 * directly. It idles the main looper so that work the app posted runs, and reads the result from
 * the chooser callback or from the last script the web view evaluated. These tests do not use
 * Page.Recorder; they read the shadow web view's last script instead.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenmero.app.ui.activities.BaseAppActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

/** J15 file chooser and J16 connectivity: Android's answers reach the page. */
@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {

    /**
     * JUnit runs this after every test, a failing one included, so each test's app process is
     * ended before the next test starts.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void aFileInputGetsTheFileThatTheChooserReturns() throws Exception {
        // startLoaded gives an ActivityController; get() is its activity, whose decor view holds
        // the web view.
        final Activity activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        final WebView webView = AppHost.findWebView(activity.getWindow().getDecorView());
        // The test compares this intent with filterEquals (action and type), so the app has to
        // start the intent that createIntent returns.
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        final List<Uri[]> chosen = new ArrayList<>();
        // Returning true means the app takes the request; chosen::add plays the page's
        // ValueCallback, so each time the app answers, one Uri[] lands in the list.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::add,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return pick; }
                }));
        // Runs any start of the chooser that the app posted to the main looper.
        ShadowLooper.idleMainLooper();

        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BaseAppActivity.REQUEST_CODE_SHOW_FILE_CHOOSER, request.requestCode);
        assertTrue(pick.filterEquals(request.intent));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // Exactly one answer: the page's callback must get the result once.
        assertEquals(1, chosen.size());
        assertEquals(Arrays.asList(Uri.parse("content://media/1")), Arrays.asList(chosen.get(0)));
    }

    @Test
    public void goingOfflineAndOnlineFiresThePageEvents() throws Exception {
        // The controller is kept so the test can pause and stop the activity at its end.
        final ActivityController<? extends Activity> controller = AppHost.startLoaded(AppHost.launchIntent());
        final WebView webView = AppHost.findWebView(controller.get().getWindow().getDecorView());
        final ShadowConnectivityManager connectivity = shadowOf(controller.get().getSystemService(ConnectivityManager.class));
        final Network network = ShadowNetwork.newInstance(1);
        // The app has registered at least one network callback once the page is loaded; without
        // that the loops below would do nothing.
        assertFalse(connectivity.getNetworkCallbacks().isEmpty());

        // Every registered callback is told, as the system would tell each of them.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(network);
        }
        ShadowLooper.idleMainLooper();
        // The loss of the only network reaches the page as the HTML offline event.
        assertEquals("nativeFireHTMLEvent(\"offline\")", shadowOf(webView).getLastEvaluatedJavascript());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("nativeFireHTMLEvent(\"online\")", shadowOf(webView).getLastEvaluatedJavascript());

        // Once the activity is paused and stopped, no network callback is left registered.
        controller.pause().stop();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    /**
     * With two networks up, losing one leaves the page online: wifi and cell both available gives
     * "online", then losing cell still leaves wifi, so the last script is still the online event,
     * not "offline".
     */
    @Test
    public void losingOneOfTwoNetworksKeepsThePageOnline() throws Exception {
        final ActivityController<? extends Activity> controller = AppHost.startLoaded(AppHost.launchIntent());
        final WebView webView = AppHost.findWebView(controller.get().getWindow().getDecorView());
        final ShadowConnectivityManager connectivity = shadowOf(controller.get().getSystemService(ConnectivityManager.class));
        final Network wifi = ShadowNetwork.newInstance(1);
        final Network cell = ShadowNetwork.newInstance(2);

        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            callback.onAvailable(cell);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("nativeFireHTMLEvent(\"online\")", shadowOf(webView).getLastEvaluatedJavascript());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(cell);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("nativeFireHTMLEvent(\"online\")", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
