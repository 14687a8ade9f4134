package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.fenmero.app.R;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.api.launcher.Launcher;
import com.fenmero.app.ui.activities.LauncherActivity;
import com.fenmero.app.ui.fragments.WebViewFragment;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J10: the in-app browser (LauncherActivity), started by the page's URL or by the Launcher API. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private static WebView webView(Activity activity) {
        return AppHost.findWebView(activity.getWindow().getDecorView());
    }

    @Test
    public void theLauncherApiOpensTheUrlWithToolbarColourAndInjectionScriptWithoutTabs() throws Exception {
        AppHost.writeConfig(AppHost.extractedWebDir(), "NATIVE_TAB_BAR", "true", "NATIVE_TAB_COUNT", "2");
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        final Method call = ApiBase.class.getDeclaredMethod("dispatchMethod", String.class, String.class, Object.class);
        call.setAccessible(true);
        call.invoke(new Launcher(main), null, "webview", new JSONObject()
                .put("url", "https://example.com/news").put("toolbarColor", "#FF0000").put("injectionScript", "marked=1"));
        final Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());

        final Activity launcher = AppHost.startLoaded(started).get();
        assertEquals("https://example.com/news", AppHost.loadedUrl(launcher));
        assertEquals(View.GONE, launcher.findViewById(R.id.fenmeroTabBarBottom).getVisibility());
        assertTrue(((FragmentActivity) launcher).getSupportFragmentManager()
                .findFragmentByTag("com.fenmero.fragment.container") instanceof WebViewFragment);
        final View bar = launcher.findViewById(R.id.fenmeroNavigationBarBottom);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());

        shadowOf(webView(launcher)).getWebViewClient().onPageFinished(webView(launcher), "https://example.com/news");
        assertEquals("marked=1", shadowOf(webView(launcher)).getLastEvaluatedJavascript());

        bar.findViewById(R.id.fenmeroNaviBarCloseButton).performClick();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aPageOpensTheLauncherWithItsToolbarPositionAndClosesIt() throws Exception {
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        AppHost.navigate(webView(main), "https://example.com/a?b=1&launch_webview=top");
        final Activity launcher = AppHost.startLoaded(shadowOf(main).getNextStartedActivity()).get();
        assertEquals("https://example.com/a?b=1", AppHost.loadedUrl(launcher));
        final View top = launcher.findViewById(R.id.fenmeroNavigationBarTop);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.fenmeroNaviBarCloseButton).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.fenmeroNavigationBarBottom).getVisibility());

        assertTrue(AppHost.navigate(webView(launcher), "https://example.com/done?close_webview=yes"));
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.isFinishing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
