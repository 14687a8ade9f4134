/*
 * Checks the navigation bar and slide menu that the contents' config turns on. Before each test, a
 * first start extracts the bundled contents. The config and menu images written into that folder
 * are then read by a second start. Each test reads the bars' visibility from that second activity,
 * clicks their views, and checks what the web view was asked to do.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenmero.app.R;
import com.fenmero.app.ui.views.SlideMenuView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J08 navigation bar and J09 slide menu, as the contents' config asks for them. */
@RunWith(RobolectricTestRunner.class)
public class BarsTest {

    private File web;
    private Activity activity;

    @Before
    public void startWithBars() throws Exception {
        web = AppHost.extractedWebDir();
        // Property names and values come in pairs. The two comma-separated default lists line up
        // item by item, so home goes with index.html and news with news.html, as the second test's
        // click shows.
        AppHost.writeConfig(web, "NAVIGATION_BAR", "true", "DEFAULT_NAVIGATION_BAR_POSITION", "top",
                "NATIVE_SLIDE_MENU", "true", "NATIVE_SLIDE_MENU_POSITION", "bottom", "NATIVE_SLIDE_MENU_DEFAULT_COUNT", "2",
                "NATIVE_SLIDE_MENU_DEFAULT_IMAGES", "home,news", "NATIVE_SLIDE_MENU_DEFAULT_URLS", "index.html,news.html");
        final File images = new File(web, "slide_menu");
        // mkdirs returns false when the folder is already there, so this also checks that the
        // extracted contents bring no slide_menu folder of their own.
        assertTrue(images.mkdirs());
        for (String name : new String[] {"home", "home_selected", "news", "news_selected"}) {
            // Each item named in NATIVE_SLIDE_MENU_DEFAULT_IMAGES gets a plain image and a
            // _selected image; these tests never look at their pixels.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(images, name + ".png"));
        }
        // Only this second start reads the written config and images, and it waits until a page
        // has loaded.
        activity = AppHost.startLoaded(AppHost.launchIntent()).get();
    }

    @After
    public void endProcess() throws Exception {
        // Resets the process-wide state, so the next test's first start extracts contents into
        // fresh folders.
        AppHost.endProcess();
    }

    @Test
    public void theNavigationBarGoesBackForwardAndReloads() throws Exception {
        final View top = activity.findViewById(R.id.fenmeroNavigationBarTop);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fenmeroNavigationBarBottom).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.fenmeroNaviBarCloseButton).getVisibility());
        final WebView webView = AppHost.findWebView(activity.getWindow().getDecorView());
        final ShadowWebView shadow = shadowOf(webView);
        // Two history entries, the current page and then page2.html, give the web view a page to
        // go back from.
        shadow.pushEntryToHistory(webView.getUrl());
        shadow.pushEntryToHistory(Uri.fromFile(new File(web, "page2.html")).toString());

        top.findViewById(R.id.fenmeroNaviBarBackButton).performClick();
        // The shadow web view only counts goBack, goForward and reload, so page2.html never has to
        // exist.
        assertEquals(1, shadow.getGoBackInvocations());
        top.findViewById(R.id.fenmeroNaviBarForwardButton).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        top.findViewById(R.id.fenmeroNaviBarReloadButton).performClick();
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void aSlideMenuItemLoadsItsUrl() throws Exception {
        final SlideMenuView menu = activity.findViewById(R.id.fenmeroSlideMenuScrollBottom);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fenmeroSlideMenuScrollTop).getVisibility());
        // The items are the children of the menu's only child, in config order.
        final ViewGroup items = (ViewGroup) menu.getChildAt(0);
        assertEquals(2, items.getChildCount());

        items.getChildAt(1).performClick();
        // Compares the loaded URL's path as a File, so file: URL spelling differences don't
        // matter.
        assertEquals(new File(web, "news.html"), new File(Uri.parse(AppHost.loadedUrl(activity)).getPath()));
    }
}
