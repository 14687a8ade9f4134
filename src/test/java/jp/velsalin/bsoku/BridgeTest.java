/*
 * Tests the bridge between the page and native code, with the test acting as the page. Page.signal
 * navigates to fenmero-api URLs such as init and enqueue. The page functions that native code
 * calls are recorded in the static Page.Recorder.calls list, then taken by name. The order the
 * bridge needs is: init handshake, answer to nativeOnReady, enqueue of the native session, then
 * Page.deque answering native's nativeDeque with a command, which comes back as nativeResolve,
 * nativeReject or nativeCallback. Shadows for the input method and display, a hook-recording API
 * class, and a helper that answers permission requests extend this to keyboard, permission and
 * lifecycle events.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.ui.activities.BaseAppActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The fenmero-api bridge, with the test in the page's place: it navigates to the fenmero-api URLs
 * as the page's library does and answers native code's calls of the page's functions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class BridgeTest {

    private ActivityController<? extends Activity> controller;
    private Page page;

    @Before
    public void startOnTheStartPage() throws Exception {
        Page.Recorder.calls.clear();
        controller = AppHost.startLoaded(AppHost.launchIntent());
        page = new Page(controller.get());
        // Drops the calls made while the app started and loaded its page, so each test sees only
        // the calls it causes.
        Page.Recorder.calls.clear();
    }

    @After
    public void endProcess() throws Exception {
        // Besides the app's singletons, this also clears Page.Recorder.calls, so no recorded call
        // leaks into the next test.
        AppHost.endProcess();
    }

    @Test
    public void theHandshakeGivesThePageTheDeviceAndContentsAndFiresDeviceReadyUnderNativesSessionId() throws Exception {
        // web-1 is the page's own session id; protocol and interface are the versions the page
        // says it speaks.
        page.signal("init", "session_id=web-1&protocol=2&interface=2002");
        final Page.Call onReady = Page.takeOne("nativeOnReady");
        final JSONObject args = onReady.arg();
        assertEquals("web-1", args.getString("sessionId"));
        assertEquals("Android", args.getJSONObject("device").getString("platformName"));
        assertEquals("jp.velsalin.bsoku", args.getJSONObject("device").getString("package_name"));
        assertTrue(args.getJSONObject("contents").has("localVersion"));
        // deviceready is held back until the page has answered nativeOnReady.
        assertEquals(0, Page.take("nativeFireDeviceReadyEvent").size());

        onReady.answer("{\"sessionId\":\"web-1\",\"webViewInstanceId\":\"webview-web-1\"}");

        // The page's answer releases deviceready, which is fired with an empty argument list.
        assertEquals(0, Page.takeOne("nativeFireDeviceReadyEvent").args.length());
        // Native code makes its own session id, distinct from the page's web-1, and enqueue and
        // commands must use that id.
        final String session = args.getString("nativeSessionId");
        page.signal("enqueue", "session_id=" + session);
        assertEquals(session, Page.takeOne("nativeDeque").arg().getString("sessionId"));
    }

    @Test
    public void aCommandRunsItsApiMethodAndTheResultGoesBackThroughNativeResolve() throws Exception {
        // page.init performs the handshake above and gives the native session id.
        final String session = page.init();
        page.signal("enqueue", "session_id=" + session);
        // The arguments are transaction id, session, API class, method, instance id, parameters,
        // and how many more commands the page still has queued. Here 0 means native code asks for
        // nothing more after this one.
        Page.deque(session, Page.command("7", session, "fenmero.platform", "getAppVersion", "fenmero.platform", new JSONObject(), 0));

        final JSONObject reply = Page.takeOne("nativeResolve").arg();
        assertEquals(session, reply.getString("sessionId"));
        assertEquals("7", reply.getString("transactionId"));
        // These values come from the app's build, which these tests expect to be version 1.0, code
        // 1.
        assertEquals("1.0", reply.getJSONObject("result").getString("versionName"));
        assertEquals(1, reply.getJSONObject("result").getInt("versionCode"));
        assertEquals(0, Page.take("nativeReject").size());
    }

    @Test
    public void aCommandOfAnotherSessionIsDroppedWhileRemainApisPullsTheNextOne() throws Exception {
        final String session = page.init();
        page.signal("enqueue", "session_id=" + session);
        // This command carries the page's id web-1 instead of the native one, so it is dropped
        // without a reject. Its count of 1 still makes native code ask again, and the second deque
        // answers that request. No nativeDeque is left over, because command 2 says 0 remain.
        Page.deque(session, Page.command("1", "web-1", "fenmero.platform", "getAppVersion", "fenmero.platform", new JSONObject(), 1));
        Page.deque(session, Page.command("2", session, "fenmero.platform", "getAppVersion", "fenmero.platform", new JSONObject(), 0));

        assertEquals("2", Page.takeOne("nativeResolve").arg().getString("transactionId"));
        assertEquals(0, Page.take("nativeReject").size());
        assertEquals(0, Page.take("nativeDeque").size());
    }

    @Test
    public void anUnknownClassOrMethodIsRejected() throws Exception {
        final String session = page.init();
        page.signal("enqueue", "session_id=" + session);
        // An unknown class (transaction 1, with one more queued), then a known class with an
        // unknown method (transaction 2); both are rejected, in that order.
        Page.deque(session, Page.command("1", session, "fenmero.nosuchapi", "getAppVersion", "a", new JSONObject(), 1));
        Page.deque(session, Page.command("2", session, "fenmero.platform", "noSuchMethod", "b", new JSONObject(), 0));

        final List<Page.Call> rejects = Page.take("nativeReject");
        assertEquals(2, rejects.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(String.valueOf(i + 1), rejects.get(i).arg().getString("transactionId"));
            // The reject carries no error object: the key is missing or JSON null.
            assertTrue(rejects.get(i).arg().isNull("error"));
        }
        assertEquals(0, Page.take("nativeResolve").size());
    }

    @Test
    public void oneApiObjectServesAllCommandsOfItsInstanceIdAndItsEventsGoThroughNativeCallback() throws Exception {
        final String session = page.init();
        page.signal("enqueue", "session_id=" + session);
        // The instance id keys is what ties later key events to this watcher.
        Page.deque(session, Page.command("1", session, "fenmero.keyboard", "watchKeyDown", "keys", new JSONObject(), 0));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        final JSONObject event = Page.takeOne("nativeCallback").arg();
        assertEquals(session, event.getString("sessionId"));
        assertEquals("keys", event.getString("instanceId"));
        assertEquals("onKeyDown", event.getString("callbackName"));
        assertEquals(KeyEvent.KEYCODE_A, event.getJSONObject("args").getInt("keyCode"));

        // Each new command needs its own enqueue signal, because the previous command said none
        // remained.
        page.signal("enqueue", "session_id=" + session);
        Page.deque(session, Page.command("2", session, "fenmero.keyboard", "clearWatchKeyDown", "keys", new JSONObject(), 0));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // After clearWatchKeyDown, the same key press reaches the page no more.
        assertEquals(0, Page.take("nativeCallback").size());
    }

    @Test
    public void aFenmeroApiUrlThatTheBridgeDoesNotTakeLeavesThePageAndStartsNothing() throws Exception {
        final Activity activity = controller.get();
        final String loaded = AppHost.loadedUrl(activity);
        // init without a session_id, and enqueue for a session never made. The bridge takes
        // neither: the page stays, no activity starts, and neither handshake nor deque follows.
        page.signal("init", "protocol=2&interface=2002");
        page.signal("enqueue", "session_id=never-made");

        assertEquals(loaded, AppHost.loadedUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, Page.take("nativeOnReady").size() + Page.take("nativeDeque").size());
    }

    /** The input method of a device while a text field of the page has focus. */
    @Implements(InputMethodManager.class)
    public static class FocusedIme extends ShadowInputMethodManager {
        @Implementation @Override protected boolean isActive() { return true; }
        @Implementation protected boolean isAcceptingText() { return true; }
    }

    /** The display's area that the app's window sees, less the soft keyboard of that height. */
    @Implements(Display.class)
    public static class SoftKeyboard extends ShadowDisplay {
        /**
         * Static because Robolectric creates the shadow itself. The test sets it before each
         * layout pass.
         */
        static int height;
        @RealObject private Display display;
        @Implementation protected void getRectSize(Rect rect) {
            // The display height less the keyboard's height is what the app compares with the full
            // display height.
            rect.set(0, 0, display.getWidth(), display.getHeight() - height);
        }
    }

    @Test
    @Config(shadows = {Page.Recorder.class, FocusedIme.class, SoftKeyboard.class})
    public void theKeyboardShownOrHiddenReachesThePageOnceForLayoutsThatDoNotChangeIt() throws Exception {
        final View content = controller.get().findViewById(android.R.id.content);
        // The heights 200, 200, 0, 0 give: show, the same again with no change, hide, the same
        // again with no change. That is one shown event and one hidden event.
        for (int height : new int[] {200, 200, 0, 0}) {
            SoftKeyboard.height = height;
            content.requestLayout();
            // The layout pass, and any listener it triggers, runs only once the main looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, Page.take("nativeFireKeyboardShownEvent").size());
        assertEquals(1, Page.take("nativeFireKeyboardHiddenEvent").size());
    }

    /**
     * Checks that the activity's last request was the app's own request code, asking for exactly
     * this one permission. A grant is recorded in the shadow application, so later permission
     * checks see it. The answer is then delivered as the system's request result, and the looper
     * is idled to run what the app posts in reply.
     */
    static void answerPermissions(Activity activity, String permission, int result) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BaseAppActivity.REQUEST_CODE_REQUEST_PERMISSIONS, request.requestCode);
        assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(AppHost.application()).grantPermissions(permission);
        }
        // Android hands the system's answer to the activity as the result of its permission request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMethodWaitsForItsPermissionsAndRunsOnceTheyAreGranted() throws Exception {
        final String session = page.init();
        page.signal("enqueue", "session_id=" + session);
        Page.deque(session, Page.command("1", session, "fenmero.camera", "requestPermission", "camera", new JSONObject(), 0));
        // The camera command waits for its permission, so nothing is resolved yet.
        assertEquals(0, Page.take("nativeResolve").size());

        answerPermissions(controller.get(), Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

        assertEquals("1", Page.takeOne("nativeResolve").arg().getString("transactionId"));
    }

    @Test
    public void aDeniedPermissionRejectsAndACommandThatCouldNotAskWhileAnotherRequestWasPendingAsksThen() throws Exception {
        // Coarse location is already granted, yet getCurrentSSID still asks for fine location,
        // which the next answer denies.
        shadowOf(AppHost.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        final String session = page.init();
        page.signal("enqueue", "session_id=" + session);
        Page.deque(session, Page.command("1", session, "fenmero.wifi", "getCurrentSSID", "wifi", new JSONObject(), 1));
        // The camera command arrives while the location request is pending; it asks only once that
        // request has been answered.
        Page.deque(session, Page.command("2", session, "fenmero.camera", "requestPermission", "camera", new JSONObject(), 0));

        answerPermissions(controller.get(), Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertEquals("1", Page.takeOne("nativeReject").arg().getString("transactionId"));

        answerPermissions(controller.get(), Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // The camera request comes only after the location answer, and it too is denied, so both
        // transactions end as rejects.
        assertEquals("2", Page.takeOne("nativeReject").arg().getString("transactionId"));
        assertEquals(0, Page.take("nativeResolve").size());
    }

    /** An API of the registry that records which of its hooks are called. */
    public static class HookApi extends ApiBase {
        /**
         * Static because the registry builds its instances from the class itself, so the test
         * reads the hooks from here.
         */
        static final List<String> hooks = new ArrayList<>();

        public HookApi(Context context) {
            super(context);
        }

        @Override protected void onPause() { hooks.add("onPause"); }
        @Override protected void onResume() { hooks.add("onResume"); }
        @Override protected void onStart() { hooks.add("onStart"); }
        @Override protected void onStop() { hooks.add("onStop"); }
        @Override protected void onBackground() { hooks.add("onBackground"); }
        @Override protected void onForeground() { hooks.add("onForeground"); }
        @Override protected void onLandscape() { hooks.add("onLandscape"); }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> apiRegistry() throws Exception {
        // ApiClass keeps the registry in a static map keyed by the class name that commands carry,
        // such as test.hooks.
        final Field map = Class.forName("com.fenmero.app.api.core.ApiClass").getDeclaredField("apiInfoMap");
        map.setAccessible(true);
        return (Map<String, Object>) map.get(null);
    }

    /** The page's hook events since the last call: nativeFire*(name, ...) as name. */
    private static List<String> pageEvents() throws Exception {
        final List<String> events = new ArrayList<>();
        // Iterates over a copy, then clears the recorder, so the next read sees only newer calls.
        for (Page.Call call : new ArrayList<>(Page.Recorder.calls)) {
            if (call.function.startsWith("nativeFire")) {
                // Hook events carry their name as the first argument; an event fired without
                // arguments is listed under its function name.
                events.add(call.args.length() > 0 ? call.args.getString(0) : call.function);
            }
        }
        Page.Recorder.calls.clear();
        return events;
    }

    private static List<String> apiHooks() {
        final List<String> hooks = new ArrayList<>(HookApi.hooks);
        HookApi.hooks.clear();
        return hooks;
    }

    @Test
    public void appAndDeviceEventsFireThePagesHookEventsAndReachTheApiHooksOfTheirNames() throws Exception {
        // Builds the registry entry with the first declared constructor of ApiClassInfo, passing
        // HookApi and two nulls.
        final Constructor<?> info = Class.forName("com.fenmero.app.api.core.ApiClassInfo").getDeclaredConstructors()[0];
        info.setAccessible(true);
        apiRegistry().put("test.hooks", info.newInstance(HookApi.class, null, null));
        try {
            final String session = page.init();
            page.signal("enqueue", "session_id=" + session);
            // The method none only makes the bridge create the instance hooks; the calls this
            // causes are then cleared.
            Page.deque(session, Page.command("1", session, "test.hooks", "none", "hooks", new JSONObject(), 0));
            Page.Recorder.calls.clear();
            HookApi.hooks.clear();

            controller.pause();
            assertEquals(Arrays.asList("pause"), pageEvents());
            assertEquals(Arrays.asList("onPause"), apiHooks());
            controller.stop();
            assertEquals(Arrays.asList("background"), pageEvents());
            // Going to the background reaches the API before onStop does; on restart, onForeground
            // likewise comes before onStart.
            assertEquals(Arrays.asList("onBackground", "onStop"), apiHooks());
            controller.restart();
            assertEquals(Arrays.asList("foreground"), pageEvents());
            assertEquals(Arrays.asList("onForeground", "onStart"), apiHooks());
            controller.resume();
            assertEquals(Arrays.asList("resume"), pageEvents());
            assertEquals(Arrays.asList("onResume"), apiHooks());

            final Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(landscape);
            // Turning to landscape fires LANDSCAPE on the page and onLandscape in the API.
            assertEquals(Arrays.asList("LANDSCAPE"), pageEvents());
            assertEquals(Arrays.asList("onLandscape"), apiHooks());

            AppHost.application().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
            shadowOf(Looper.getMainLooper()).idle();
            final Page.Call battery = Page.takeOne("nativeFireBatteryEvent");
            // The arguments are the event name, level 15 as sent, and plugged into USB as true;
            // the test expects this level to count as low.
            assertEquals("[\"batterylow\",15,true]", battery.args.toString());

            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("menubutton", "volumedownbutton"), pageEvents());
            // Menu and volume keys reach the page only; no API hook is called for them.
            assertEquals(Arrays.asList(), apiHooks());
        } finally {
            // endProcess does not reset the registry, so the entry is removed here even when the
            // test fails.
            apiRegistry().remove("test.hooks");
        }
    }
}
