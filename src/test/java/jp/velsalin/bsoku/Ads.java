package jp.velsalin.bsoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmero.app.R;
import java.lang.reflect.Proxy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import ads.ui.AdManager;
import ads.ui.PolymorphicAdsContainer;

/**
 * The ads' side of the tests: ad units for the stand-in ad server (stubs/standin/AdServer), and the
 * ad web views as the device shows them. Robolectric's WebView renders nothing and reports no page
 * loads, so here the device's WebView reports each creative's page finished once it is loaded.
 */
final class Ads {

    /**
     * Weak keys let a discarded web view drop its entry.
     */
    private static final Map<WebView, ShadowWebView.LoadData> finished = new WeakHashMap<>();

    private Ads() {
    }

    /** The main screen's ad code, as the app's resources set it. */
    static String mainCode() {
        return AppHost.application().getString(R.string.fenmero_ads_main_code);
    }

    /** An ad unit of this app for the format, with the ads. */
    static JSONObject unit(AdManager.AdType format, JSONObject... ads) throws JSONException {
        // "app" must be this app's package for init to be accepted. The format's id goes in
        // "adTp".
        return new JSONObject().put("app", AppHost.application().getPackageName()).put("adTp", format.getId())
                .put("ads", new JSONArray(List.of(ads)));
    }

    /** A web ad: its creative shows the text, its click URL names the id, it stays the seconds. */
    static JSONObject ad(int id, String text, int seconds) throws JSONException {
        return new JSONObject().put("adId", id).put("cttDt", "<html>" + text + "</html>")
                .put("clcUrl", "https://adserver.example/click/" + id).put("rldTm", seconds).put("isin", 1);
    }

    /** Places the format's ad of the code in a new container of the screen through AdManager. */
    static PolymorphicAdsContainer place(Activity activity, String code, AdManager.AdType format) {
        final PolymorphicAdsContainer container = new PolymorphicAdsContainer(activity);
        // AdManager.register finds the container by id, so it needs one.
        container.setId(View.generateViewId());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
        AdManager.register(activity, code, format, container.getId());
        AdManager.load(code);
        return container;
    }

    static int id(String name) {
        // getIdentifier gives 0 for a name it does not know.
        return AppHost.application().getResources().getIdentifier(name, "id", AppHost.application().getPackageName());
    }

    /**
     * The texts of the creatives that the web views with the id under the view show: loaded, in the
     * window and visible. Each newly loaded creative's page is reported finished first.
     */
    static List<String> shown(View view, String idName) {
        final List<String> texts = new ArrayList<>();
        collect(view, id(idName), texts);
        return texts;
    }

    /** The one creative text that the web view with the id under the view shows, or null. */
    static String shownText(View view, String idName) {
        final List<String> texts = shown(view, idName);
        return texts.isEmpty() ? null : texts.get(0);
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view instanceof WebView) {
            final WebView webView = (WebView) view;
            final ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
            final WebViewClient client = shadowOf(webView).getWebViewClient();
            // put returns the earlier LoadData. A different object means a new load, so
            // onPageFinished is reported once per load however often the views are walked.
            if (data != null && client != null && finished.put(webView, data) != data) {
                client.onPageFinished(webView, "about:blank");
            }
            // Only attached, shown views with the id count. Web views with other ids are still
            // reported finished above.
            if (view.getId() == id && data != null && view.isShown() && view.isAttachedToWindow()) {
                // Tags are stripped, so "<html>A</html>" gives A.
                texts.add(data.data.replaceAll("<[^>]*>", ""));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /** The device draws the screen's frames for the time, one each 16 ms (views' scrolls move on them). */
    static void frames(Activity activity, long millis) throws InterruptedException {
        final View decor = activity.getWindow().getDecorView();
        // The screen must already be laid out, because a zero width or height makes createBitmap
        // throw.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // The clock moves only through idleFor, 16 ms a turn, so 100 ms draws 7 frames (7 × 16 =
        // 112).
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** A finger's tap on the view's top-left corner. */
    static void tap(View view) {
        tap(view, 5, 5);
    }

    /** A finger's tap on the view at the point. */
    static void tap(View view, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same point, with the up 50 ms after the down, so it counts as a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first lines of the SDK's debug log (PolyLog) so far, each with its "PolyLog: " tag. */
    static List<String> polyLog() {
        final List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("PolyLog: ")) {
                // Only the first line is kept, so a multi-line message is matched by its head.
                lines.add(item.msg.split("\n")[0]);
            }
        }
        return lines;
    }

    /** The device's web view fails to load the URL, as the page itself (main frame) or as one of its resources. */
    static void loadError(WebView web, String url, boolean mainFrame) {
        // Only isForMainFrame and getUrl answer. Every other method returns null, and one
        // returning a primitive would throw on unboxing.
        final WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Ads.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame
                        : method.getName().equals("getUrl") ? Uri.parse(url) : null);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    /** The URL that the app last asked another app (the browser) to open, or null. */
    static String opened() {
        // getNextStartedActivity removes the intent it returns. Each opened URL is read once, and
        // a second call gives the next one or null.
        final Intent intent = shadowOf(AppHost.application()).getNextStartedActivity();
        return (intent != null) ? intent.getDataString() : null;
    }
}
