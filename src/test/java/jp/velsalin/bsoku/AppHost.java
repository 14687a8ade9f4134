package jp.velsalin.bsoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.network.NetworkConnectivityManager;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import ad.control.AdEventDispatcher;
import ads.ui.AdManager;
import mediation.adapters.MediationManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the app under Robolectric: the services named in the manifest are
 * created and bound when the app asks, the launcher activity is started from the manifest, and the
 * main looper runs while the app's background tasks finish.
 */
final class AppHost {

    private AppHost() {
    }

    /**
     * Ends the app's process after a test: Robolectric keeps the app's process-wide objects from
     * one test to the next, where Android would start a new process. The contents database was
     * opened on the ended test's files; LocalBroadcastManager and NetworkConnectivityManager hold
     * the receivers and callbacks of the test's activities; FileProvider keeps the roots of the
     * ended test's folders; AdManager keeps the placements of its ad codes and whether a movie
     * plays, AdEventDispatcher the ad codes of the host's listeners, MediationManager the networks'
     * readiness, the mediation SDKs' stand-ins their state and the ads that a test gave
     * them. The page's record of native calls ends with the process too.
     */
    static void endProcess() throws Exception {
        // The page's record of calls is cleared here too, since every test class ends through this
        // method.
        Page.Recorder.calls.clear();
        // An empty cache makes FileProvider read its roots again, this time against the next
        // test's folders.
        setField(null, FileProvider.class, "sCache", new HashMap<>());
        // Both are set to null so that neither the database nor the contents read from the ended
        // test's files carry over.
        setField(ContentsManager.getInstance(), ContentsManager.class, "database", null);
        setField(ContentsManager.getInstance(), ContentsManager.class, "webContents", null);
        // With mInstance null, the next LocalBroadcastManager.getInstance builds a new manager
        // with no receivers registered.
        setField(null, LocalBroadcastManager.class, "mInstance", null);
        // The factory's create is reached by reflection and made accessible. The fresh observer
        // replaces the one that holds the ended activities' callbacks.
        final Method create = Class.forName("com.fenmero.app.network.NetworkConnectivityObserverFactory").getDeclaredMethod("create");
        create.setAccessible(true);
        setField(NetworkConnectivityManager.getInstance(), NetworkConnectivityManager.class, "observer", create.invoke(null));
        // Each of these is replaced by an empty map. A name that AdManager does not declare makes
        // getDeclaredField throw NoSuchFieldException, and the teardown fails.
        for (String placements : new String[] {"adTypes", "adViews", "adViewLists", "listeners", "listenerLists"}) {
            setField(null, AdManager.class, placements, new HashMap<>());
        }
        // The flag is reset along with the maps, so the next start does not see AdManager as set
        // up with the ended test's placements.
        setField(null, AdManager.class, "initialized", false);
        setField(null, MediationManager.class, "readyMap", new HashMap<>());
        setField(null, MediationManager.class, "configuredMap", new HashMap<>());
        // Every static, non-final field of these classes is reset: booleans to false, all others
        // to null. A static field of another primitive type would make Field.set throw
        // IllegalArgumentException on null.
        for (Class<?> sdk : new Class<?>[] {AdColony.class, AppLovinIncentivizedInterstitial.class, UnityAds.class, VunglePub.class}) {
            for (Field field : sdk.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    setField(null, sdk, field.getName(), (field.getType() == boolean.class) ? (Object) false : null);
                }
            }
        }
        setField(null, AdEventDispatcher.class, "adIdsByUnit", new HashMap<>());
    }

    /**
     * A static field takes a null owner. getDeclaredField finds only fields declared on the type
     * itself, never inherited ones.
     */
    private static void setField(Object owner, Class<?> type, String name, Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app whose services were created: Android creates a service once in a process, for all its activities. */
    private static Application servicesProvided;

    /** Lets bindService reach each service of the manifest, created as Android would create it. */
    static void provideServices() throws Exception {
        final Application app = application();
        // The check is by identity. Robolectric gives each test a new Application, so services are
        // created once per test even when several activities are started.
        if (app == servicesProvided) {
            return;
        }
        servicesProvided = app;
        final ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            final ComponentName component = new ComponentName(app, info.name);
            final Intent intent = new Intent().setComponent(component);
            // create() runs onCreate before onBind is called, in the order Android uses.
            final Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            final IBinder binder = service.onBind(intent);
            // The binder is registered for an intent that carries only the component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
    }

    /** Starts the manifest's launcher activity with the launcher's intent. */
    static ActivityController<? extends Activity> startLauncher() throws Exception {
        final Application app = application();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // Services come first so that a bindService in the activity's onCreate finds them.
        provideServices();
        // Only explicit intents work here. The component's class is loaded and started directly,
        // without resolving intent filters.
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, with the clock, until done or the time limit; true when done. */
    static boolean runUntil(BooleanSupplier done, Duration limit) throws InterruptedException {
        // nanoTime measures the wall-clock limit. The looper's clock advances separately through
        // idleFor.
        final long end = System.nanoTime() + limit.toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Each round moves the looper's clock 50 ms forward, so delayed posts come due. The
            // sleep lets background threads progress before done is checked again. With at least 5
            // ms per round, looper time can run up to ten times the wall clock: a 30 s limit
            // allows at most 6000 rounds, or 300 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return true;
    }

    static WebView findWebView(View view) {
        // isShown requires the view and all its ancestors to be visible and attached, so a hidden
        // web view is skipped. The search is depth-first, and the first match in child order wins.
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The URL that the shown web view of the activity last loaded, or null. */
    static String loadedUrl(Activity activity) {
        final WebView webView = findWebView(activity.getWindow().getDecorView());
        // This is null both when no web view is shown and when the shown one has not loaded a URL
        // yet; startLoaded waits on that difference.
        return (webView != null) ? shadowOf(webView).getLastLoadedUrl() : null;
    }

    /** The shown view tree: class, id and text of each view. */
    static String describe(View view) {
        final StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Invisible and gone views are left out, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry, such as one from View.generateViewId, is printed as
            // its number.
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (android.content.res.Resources.NotFoundException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            out.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
            // Data appears only for a page given through loadData; a page loaded by URL shows just
            // its url.
            if (shadowOf((WebView) view).getLastLoadData() != null) {
                out.append(" data=").append(shadowOf((WebView) view).getLastLoadData().data);
            }
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * Starts the app once, as on its first run, so that the bundled contents are extracted, ends
     * that activity and returns the extracted contents' web folder. What a test writes there (its
     * own fenmero-config.xml, whitelist.xml, images) is read by the next start as if bundled.
     */
    static File extractedWebDir() throws Exception {
        // This first start runs the extraction. The web folder is known only once a page has
        // loaded.
        final ActivityController<? extends Activity> first = startLoaded(launchIntent());
        final File webDir = ContentsManager.getInstance().getCurrentContents(first.get()).getWebDir(first.get());
        // The activity is fully destroyed so that its receivers and callbacks are released before
        // the next start.
        first.pause().stop().destroy();
        // Cleared so that the next start reads the contents again and sees what the test wrote
        // there.
        setField(ContentsManager.getInstance(), ContentsManager.class, "webContents", null);
        return webDir;
    }

    /** Writes the contents' fenmero-config.xml with the given property names and values. */
    static void writeConfig(File webDir, String... namesAndValues) throws IOException {
        // Names and values are written without XML escaping, so they must not hold <, & or a
        // quote. An odd count makes namesAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
        // For example, ("A", "1") gives <fenmero-configuration><property
        // name="A">1</property></fenmero-configuration>.
        final StringBuilder xml = new StringBuilder("<fenmero-configuration>");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append("<property name=\"").append(namesAndValues[i]).append("\">").append(namesAndValues[i + 1]).append("</property>");
        }
        // Files.write replaces any existing file.
        Files.write(new File(webDir, "fenmero-config.xml").toPath(), xml.append("</fenmero-configuration>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the activity with the intent and runs the main looper until its web view has loaded a page. */
    static ActivityController<? extends Activity> startLoaded(Intent intent) throws Exception {
        final ActivityController<? extends Activity> controller = start(intent);
        if (!runUntil(() -> loadedUrl(controller.get()) != null, Duration.ofSeconds(30))) {
            throw new AssertionError("no page was loaded");
        }
        return controller;
    }

    /** The intent that the device's launcher starts the app with. */
    static Intent launchIntent() {
        final Application app = application();
        // This is null when the manifest declares no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * The page navigates to the URL (a link, a location change): the web view asks its client as
     * Android's WebView does for the main frame. True when the client took the navigation over.
     */
    static boolean navigate(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        // Only a main-frame, non-redirect GET with a user gesture is modelled; a client reading
        // these fields always sees these fixed values.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
