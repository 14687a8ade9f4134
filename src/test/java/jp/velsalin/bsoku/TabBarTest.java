/*
 * Checks the native tab bar built from the contents' config, and the page's fenmero.tab API.
 * Before each test, setup writes a three-tab config and two image folders into the extracted web
 * directory, starts the activity fully loaded and keeps its bottom bar. The tests tap tabs,
 * navigate the shown web view and compare the file name of the loaded page. Each child of the bar
 * is a ViewGroup whose child 0 is the tab's ImageButton, tagged with its TabBarItem, and whose
 * child 2 is the badge TextView.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenmero.app.R;
import com.fenmero.app.contents.TabBarItem;
import com.fenmero.app.ui.fragments.WebViewFragment;
import com.fenmero.app.ui.views.NativeTabBarView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J07 and J50: the native tab bar from the contents' config and tab images, and the page's Tab API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class TabBarTest {

    private File web;
    private Activity activity;
    private NativeTabBarView bar;

    @Before
    public void startWithThreeTabs() throws Exception {
        web = AppHost.extractedWebDir();
        // Arguments are key/value pairs. From the tests' expectations, TAP_RELOAD makes re-tapping
        // the current tab reload its start page, and AUTO_RELOAD3 makes tab 3 reload whenever it
        // is selected.
        AppHost.writeConfig(web, "NATIVE_TAB_BAR", "true", "NATIVE_TAB_COUNT", "3", "NATIVE_TAB_URL1", "index.html",
                "NATIVE_TAB_URL2", "t2.html", "NATIVE_TAB_URL3", "t3.html", "NATIVE_TAB_TAP_RELOAD", "true",
                "NATIVE_TAB_AUTO_RELOAD3", "true");
        // Each folder gets seven PNGs, 30 px high: on and off images for three tabs plus a badge
        // background. The folders are 40 px and 60 px wide so a folder change shows up in the
        // scaled width. The assertion in writeTabImages fails setup if a folder already exists.
        writeTabImages(new File(web, "tab"), 40);
        writeTabImages(new File(web, "tab2"), 60);
        activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        bar = activity.findViewById(R.id.fenmeroTabBarBottom);
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private static void writeTabImages(File folder, int width) throws Exception {
        assertTrue(folder.mkdirs());
        for (String name : new String[] {"tab_btn_1_off", "tab_btn_1_on", "tab_btn_2_off", "tab_btn_2_on",
                "tab_btn_3_off", "tab_btn_3_on", "tab_badge_bg"}) {
            ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name + ".png"));
        }
    }

    /**
     * The call must settle with outcome "nativeResolve". Idling the main looper afterwards runs
     * the UI work it posted before the caller asserts.
     */
    private static void tabApi(Page page, String method, JSONObject args) throws Exception {
        assertEquals("nativeResolve", Page.settled(page.exec("fenmero.tab", method, args, "tab")).getString("outcome"));
        ShadowLooper.idleMainLooper();
    }

    private ImageButton button(int tab) {
        return (ImageButton) ((ViewGroup) bar.getChildAt(tab)).getChildAt(0);
    }

    private TextView badge(int tab) {
        return (TextView) ((ViewGroup) bar.getChildAt(tab)).getChildAt(2);
    }

    private void tap(int tab) {
        button(tab).performClick();
        // Runs work the click posted, so the next assertion sees the switched tab.
        ShadowLooper.idleMainLooper();
    }

    /** The page file of the web view that is shown. */
    private String shownPage() {
        // getPath drops any query: a loaded "…/t3.html?launch_tab=3" yields "t3.html".
        return new File(Uri.parse(AppHost.loadedUrl(activity)).getPath()).getName();
    }

    private void navigateTo(String page) {
        AppHost.navigate(AppHost.findWebView(activity.getWindow().getDecorView()), Uri.fromFile(web) + "/" + page);
    }

    @Test
    public void eachTabShowsItsOwnPageAndReloadsItWhenTheConfigAsks() throws Exception {
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(3, bar.getChildCount());
        final TabBarItem first = (TabBarItem) button(0).getTag();
        assertNotNull(first.imageHighlighted);
        assertSame(first.imageHighlighted, button(0).getDrawable());
        int tabFragments = 0;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            tabFragments += (fragment instanceof WebViewFragment) ? 1 : 0;
        }
        // One WebViewFragment is created for each configured tab up front, not on first tap.
        assertEquals(3, tabFragments);
        assertEquals("index.html", shownPage());

        tap(1);
        assertEquals("t2.html", shownPage());
        assertSame(((TabBarItem) button(1).getTag()).imageHighlighted, button(1).getDrawable());
        navigateTo("other.html");
        // Re-tapping the selected tab after navigating away reloads its configured page.
        tap(1);
        assertEquals("t2.html", shownPage());

        // Trace: tab 3 and tab 2 each navigate to other.html. Returning to tab 3 auto-reloads
        // t3.html. Tab 2 has no auto-reload, so switching to it by way of tab 1 keeps other.html.
        tap(2);
        navigateTo("other.html");
        tap(1);
        navigateTo("other.html");
        tap(2);
        assertEquals("t3.html", shownPage());
        tap(0);
        tap(1);
        assertEquals("other.html", shownPage());
    }

    @Test
    public void thePagesTabApiSetsBadgesAndTheTabFolderAndALaunchTabLinkSelectsItsTab() throws Exception {
        final Page page = new Page(activity);
        // API tab numbers start at 1, so tab 2 maps to badge(1). A count of 120 is shown as "99".
        tabApi(page, "setBadge", new JSONObject().put("tab", 2).put("num", 5));
        tabApi(page, "setBadge", new JSONObject().put("tab", 3).put("num", 120));
        assertEquals("5", badge(1).getText().toString());
        assertEquals(View.VISIBLE, badge(1).getVisibility());
        assertEquals("99", badge(2).getText().toString());

        // A count of 0 hides tab 3's badge. Tabs 4 and 0 lie outside 1 to 3, yet the calls still
        // resolve, and tab 1's badge stays hidden.
        tabApi(page, "setBadge", new JSONObject().put("tab", 3).put("num", 0));
        tabApi(page, "setBadge", new JSONObject().put("tab", 4).put("num", 7));
        tabApi(page, "setBadge", new JSONObject().put("tab", 0).put("num", 7));
        assertEquals(View.GONE, badge(2).getVisibility());
        assertEquals(View.GONE, badge(0).getVisibility());

        final int width = ((TabBarItem) button(0).getTag()).scaledImageWidth;
        tabApi(page, "changeTabImage", new JSONObject().put("folder", "tab2"));
        // The width scales with the source image, computed in integer steps. For example, 80
        // becomes 80 * 60 / 40 = 120. Badges set earlier survive the folder change.
        assertEquals(width * 60 / 40, ((TabBarItem) button(0).getTag()).scaledImageWidth);
        assertEquals("5", badge(1).getText().toString());

        // A launch_tab link selects tab 3, index 2, highlights it and shows the page without its
        // query.
        navigateTo("t3.html?launch_tab=3");
        ShadowLooper.idleMainLooper();
        assertEquals("t3.html", shownPage());
        assertSame(((TabBarItem) button(2).getTag()).imageHighlighted, button(2).getDrawable());
    }
}
