package jp.velsalin.bsoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenmero.app.contents.ContentsManager;

import java.lang.reflect.Field;
import java.time.Duration;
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
     * opened on the ended test's files.
     */
    static void endProcess() throws Exception {
        for (String name : new String[] {"database", "webContents"}) {
            final Field field = ContentsManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(ContentsManager.getInstance(), null);
        }
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets bindService reach each service of the manifest, created as Android would create it. */
    static void provideServices() throws Exception {
        final Application app = application();
        final ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            final ComponentName component = new ComponentName(app, info.name);
            final Intent intent = new Intent().setComponent(component);
            final Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            final IBinder binder = service.onBind(intent);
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
        provideServices();
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper, with the clock, until done or the time limit; true when done. */
    static boolean runUntil(BooleanSupplier done, Duration limit) throws InterruptedException {
        final long end = System.nanoTime() + limit.toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return true;
    }

    static WebView findWebView(View view) {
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
        return (webView != null) ? shadowOf(webView).getLastLoadedUrl() : null;
    }

    /** The shown view tree: class, id and text of each view. */
    static String describe(View view) {
        final StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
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
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
