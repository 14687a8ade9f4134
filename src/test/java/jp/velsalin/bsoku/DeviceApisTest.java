/*
 * Drives the program's device-facing page APIs end to end under Robolectric. start() launches the
 * loaded program. Each test sends a call through Page.exec, then plays the device's part with
 * shadow sensors, dialogs, network callbacks or key events, and reads what the native side
 * answered back into the page. Page.Recorder, installed as a shadow, captures every call the
 * native code makes into the page, and Page.settled, Page.events and Page.take read those records.
 * Answers that wait on the device stay unsettled until the test acts and the main looper runs.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

/** The device-side JS APIs (J20–J26, J32, J37, J39, J44), called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class DeviceApisTest {

    /**
     * Kept so tests can drive the activity's lifecycle (pause, stop, restart, resume) after
     * launch.
     */
    private ActivityController<? extends Activity> controller;
    private Page page;

    /**
     * Must run first in every test, since page and controller are set here. Location permissions
     * are granted on the application before launch, so the program starts as on a device where
     * they were already allowed.
     */
    private void start() throws Exception {
        shadowOf(AppHost.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = AppHost.startLoaded(AppHost.launchIntent());
        page = new Page(controller.get());
        // Drops whatever the launch itself sent to the page, so waitTicks and the event lookups
        // only see calls caused by the test.
        Page.Recorder.calls.clear();
    }

    /**
     * JUnit runs this after every test, passed or failed, ending the program that start()
     * launched.
     */
    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    /**
     * For APIs that answer at once. The callback name is the class name itself, and the record
     * must already be settled when exec returns, or the assertion fails naming the class and
     * method. Returns the whole settled record, outcome included.
     */
    private JSONObject call(String className, String method, JSONObject args) throws Exception {
        final String transactionId = page.exec(className, method, args, className);
        final JSONObject settled = Page.settled(transactionId);
        assertTrue(className + "." + method + " is answered", settled != null);
        return settled;
    }

    private static Object result(JSONObject settled) throws Exception {
        // The failure message carries the full record, so a rejection shows its reason. opt gives
        // null when the answer has no result.
        assertEquals(settled.toString(), "nativeResolve", settled.getString("outcome"));
        return settled.opt("result");
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) AppHost.application().getSystemService(SensorManager.class));
    }

    /**
     * Reuses the first sensor of the type already known to the shadow manager, or creates and
     * registers one, so the page's API finds a sensor of that type. Tests call it before exec for
     * that reason, and report() calls it to tag each event with that same sensor.
     */
    private static Sensor sensor(int type) {
        Sensor sensor = sensors().getSensorList(type).isEmpty() ? null : sensors().getSensorList(type).get(0);
        if (sensor == null) {
            sensor = ShadowSensor.newInstance(type);
            sensors().addSensor(sensor);
        }
        return sensor;
    }

    private static void report(int type, float... values) {
        // The event goes to every listener registered with the shadow manager, stamped with the
        // current time. Idling the main looper afterwards runs whatever the listener posted, such
        // as the answer to the page.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor(type))
                .setValues(values).setTimestamp(System.nanoTime()).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits on the clock until a watch's timer has ticked. */
    private static void waitTicks() throws Exception {
        // Passes as soon as any nativeCallback appears among the calls recorded since start(), not
        // necessarily one from the watch just set up. Fails after 5 s of clock without one.
        assertTrue(AppHost.runUntil(() -> Page.Recorder.calls.stream().anyMatch(c -> c.function.equals("nativeCallback")), Duration.ofSeconds(5)));
    }

    @Test
    public void accelerometerAnswersReadingsWatchesAndShakesAndPausesItsWatchWhileThePageIsHidden() throws Exception {
        start();
        sensor(Sensor.TYPE_ACCELEROMETER);
        // A one-shot reading has no answer until the sensor reports, so settled is still null
        // here.
        final String once = page.exec("fenmero.accelerometer", "getCurrentAcceleration", new JSONObject(), "acc");
        assertEquals(null, Page.settled(once));
        // Lying flat, the sensor reads standard gravity along z. The expected z of -1.0 means the
        // answer is in units of g with the sign reversed: 9.80665 / 9.80665 = 1, negated.
        report(Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManager.GRAVITY_EARTH);
        assertEquals(-1.0, ((JSONObject) result(Page.settled(once))).getDouble("z"), 0.001);

        // The watch call itself resolves at once. Its readings arrive later as
        // onWatchAccelerometer events carrying the id "w" given here.
        final String watch = page.exec("fenmero.accelerometer", "watchAcceleration", new JSONObject().put("watchId", "w").put("frequency", 20), "acc");
        assertEquals("nativeResolve", Page.settled(watch).getString("outcome"));
        report(Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManager.GRAVITY_EARTH);
        waitTicks();
        final List<JSONObject> ticks = Page.events("acc", "onWatchAccelerometer");
        assertFalse(ticks.isEmpty());
        assertEquals("w", ticks.get(0).getJSONObject("args").getString("id"));

        // Stopping the screen must unregister every sensor listener. Restarting must register one
        // again, since watch "w" is still set.
        controller.pause().stop();
        assertTrue(sensors().getListeners().isEmpty());
        controller.restart().resume();
        assertFalse(sensors().getListeners().isEmpty());

        final String clear = page.exec("fenmero.accelerometer", "clearWatch", new JSONObject().put("watchId", "w"), "acc");
        assertEquals("nativeResolve", Page.settled(clear).getString("outcome"));
        // Clearing the only watch leaves no listener on the sensor manager.
        assertTrue(sensors().getListeners().isEmpty());

        final String shake = page.exec("fenmero.accelerometer", "watchShake", new JSONObject(), "acc");
        assertEquals("nativeResolve", Page.settled(shake).getString("outcome"));
        // A single reading of magnitude sqrt(30² + 20² + 10²), about 37.4 m/s² or 3.8 g, must give
        // exactly one shake event.
        report(Sensor.TYPE_ACCELEROMETER, 30f, 20f, 10f);
        assertEquals(1, Page.events("acc", "onWatchShake").size());
    }

    @Test
    public void compassAnswersTheHeadingAndItsWatchTicksUntilCleared() throws Exception {
        start();
        // The heading needs both sensors, so both are registered before the call.
        sensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensor(Sensor.TYPE_ACCELEROMETER);
        final String once = page.exec("fenmero.compass", "getCurrentHeading", new JSONObject(), "compass");
        // The device lies flat, its top to the magnetic north.
        report(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f);
        report(Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManager.GRAVITY_EARTH);
        // With gravity along z the device is level, and the horizontal field (0, 30) lies wholly
        // on the device's y axis. The expected heading is therefore 0 degrees, within half a
        // degree.
        assertEquals(0.0, ((JSONObject) result(Page.settled(once))).getDouble("magneticHeading"), 0.5);

        final String watch = page.exec("fenmero.compass", "watchHeading", new JSONObject().put("watchId", "h").put("frequency", 20), "compass");
        assertEquals("nativeResolve", Page.settled(watch).getString("outcome"));
        // Only the accelerometer reports anew here, yet the heading watch is still expected to
        // tick.
        report(Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManager.GRAVITY_EARTH);
        waitTicks();
        assertFalse(Page.events("compass", "onWatchHeading").isEmpty());
        final String clear = page.exec("fenmero.compass", "clearWatch", new JSONObject().put("watchId", "h"), "compass");
        assertEquals("nativeResolve", Page.settled(clear).getString("outcome"));
        // Clearing the heading watch must release the listeners of both sensors.
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void applicationFinishEndsTheScreen() throws Exception {
        start();
        result(call("fenmero.application", "finish", new JSONObject()));
        // isFinishing turns true once finish() has been called on the activity, even before it is
        // destroyed.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void connectionGivesTheTypeThatTheSystemReports() throws Exception {
        start();
        final ConnectivityManager connectivity = controller.get().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Every network callback the program registered is told of network 1 with a Wi-Fi
        // transport. The answer is expected to follow that report.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi);
        }
        assertEquals("WIFI", result(call("fenmero.connection", "getCurrentConnectionType", new JSONObject())));
    }

    @Test
    public void deviceGivesTheDisplayKeepsTheScreenOnAndSetsTheBacklight() throws Exception {
        start();
        final JSONObject display = (JSONObject) result(call("fenmero.device", "getDisplayInfo", new JSONObject()));
        // Robolectric's default device is a portrait screen, 320 pixels wide at medium density.
        assertEquals("PORTRAIT", display.getString("orientation"));
        assertEquals(320, display.getInt("width"));

        result(call("fenmero.device", "keepScreenOn", new JSONObject().put("enable", true)));
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        result(call("fenmero.device", "setScreenBacklightLevel", new JSONObject().put("level", 40)));
        // The level is a percentage: 40 becomes a window brightness of 40 / 100 = 0.4.
        assertEquals(0.4f, controller.get().getWindow().getAttributes().screenBrightness, 0.001f);

        // The system setting runs from 0 to 255, so 51 reads back as 51 / 255 = 20 percent,
        // answered as the string "20".
        Settings.System.putInt(AppHost.application().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals("20", result(call("fenmero.device", "getScreenBacklightLevel", new JSONObject())));
        // Push is off in this build (GCM_ENABLED false): no token was ever received.
        assertTrue(((JSONObject) result(call("fenmero.device", "getPushToken", new JSONObject()))).isNull("pushToken"));
    }

    @Test
    public void globalizationGivesTheDevicesLanguageAndCountry() throws Exception {
        start();
        // Robolectric's default locale is English, United States. The language comes back as its
        // display name and the country as its two-letter code.
        assertEquals("English", ((JSONObject) result(call("fenmero.globalization", "getPreferredLanguage", new JSONObject()))).getString("value"));
        assertEquals("US", ((JSONObject) result(call("fenmero.globalization", "getCountry", new JSONObject()))).getString("value"));
    }

    @Test
    public void notificationAlertConfirmBeepAndVibrateAreAnsweredWhenDone() throws Exception {
        start();
        final String alert = page.exec("fenmero.notification", "alert", new JSONObject().put("message", "hello"), "n");
        final AlertDialog alertDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(alertDialog).getMessage());
        // The alert answers only when dismissed, so nothing is settled while the dialog shows.
        assertEquals(null, Page.settled(alert));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("nativeResolve", Page.settled(alert).getString("outcome"));

        // The comma-separated names become the dialog's buttons. Pressing the negative one answers
        // 3, the 1-based position of "No".
        final String confirm = page.exec("fenmero.notification", "confirm", new JSONObject().put("buttonName", "Yes,Later,No"), "n");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, result(Page.settled(confirm)));

        result(call("fenmero.notification", "vibrate", new JSONObject().put("milliseconds", 300)));
        // The vibrator must have been asked for exactly the milliseconds passed in.
        assertEquals(300, shadowOf((Vibrator) AppHost.application().getSystemService(Vibrator.class)).getMilliseconds());
        // The device's notification sound, half a second long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.application(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The answer is not awaited at once. The clock runs until some nativeResolve is recorded,
        // up to 5 s, which is room for two plays of the half-second sound.
        final String beep = page.exec("fenmero.notification", "beep", new JSONObject().put("times", 2), "n");
        assertTrue(AppHost.runUntil(() -> Page.Recorder.calls.stream().anyMatch(c -> c.function.equals("nativeResolve")), Duration.ofSeconds(5)));
        assertEquals("nativeResolve", Page.settled(beep).getString("outcome"));
    }

    @Test
    public void keyboardWatchesGetTheKeysOfTheScreenInTabModeToo() throws Exception {
        // Written before start() so the program launches with a native tab bar of two tabs, both
        // on index.html. The key watch must still get the screen's keys in this mode.
        AppHost.writeConfig(AppHost.extractedWebDir(), "NATIVE_TAB_BAR", "true", "NATIVE_TAB_COUNT", "2",
                "NATIVE_TAB_URL1", "index.html", "NATIVE_TAB_URL2", "index.html");
        start();

        result(call("fenmero.keyboard", "watchKeyUp", new JSONObject()));
        // Both halves of a Menu press go to the activity. Only key-up is watched, so one onKeyUp
        // carries the key code, no onKeyDown comes, and exactly one hook event is fired into the
        // page.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        final List<JSONObject> ups = Page.events("fenmero.keyboard", "onKeyUp");
        assertEquals(1, ups.size());
        assertEquals(KeyEvent.KEYCODE_MENU, ups.get(0).getJSONObject("args").getInt("keyCode"));
        assertEquals(0, Page.events("fenmero.keyboard", "onKeyDown").size());
        assertEquals(1, Page.take("nativeFireHookEvent").size());
        // Clearing the watch must itself resolve.
        result(call("fenmero.keyboard", "clearWatchKeyUp", new JSONObject()));
    }
}
