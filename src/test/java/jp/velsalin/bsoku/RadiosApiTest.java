/*
 * Checks the fenmero.geolocation, fenmero.bluetooth and fenmero.wifi APIs as the page uses them
 * through Page: commands go in with page.exec, and results come back as nativeResolve or
 * nativeReject (Page.settled) or as nativeCallback events (Page.events). Before each test the
 * Bluetooth permissions, which include both location permissions, are granted and the app is
 * started loaded. Robolectric's location, Bluetooth and Wi-Fi shadows play the radios. Two socket
 * shadows put each socket that the app connects, and each server socket that waits, into static
 * queues, so the test can act as the remote device from its own thread while the app works on
 * another.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenmero.app.ui.activities.BaseAppActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

/** J36 geolocation, J22 Bluetooth and J54 Wi-Fi: the device's radios answer the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Recorder.class, RadiosApiTest.ClientSocket.class, RadiosApiTest.ServerSocket.class})
public class RadiosApiTest {

    /** The test plays the remote device of each Bluetooth socket that the app connects. */
    @Implements(BluetoothSocket.class)
    public static class ClientSocket extends ShadowBluetoothSocket {
        /**
         * Static, so it is shared between the app's connecting thread and the test; it is blocking
         * so that the test can poll it with a time limit.
         */
        static final BlockingQueue<ShadowBluetoothSocket> connected = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected void connect() throws IOException {
            // The shadow is connected first, so the test never takes a socket that is not ready
            // yet.
            super.connect();
            connected.add(this);
        }
    }

    /** The test connects a remote device to each server socket that waits for one. */
    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        static final BlockingQueue<ShadowBluetoothServerSocket> listening = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            // Queued before super.accept blocks, so the test learns of the waiting server while
            // accept is still waiting for deviceConnected.
            listening.add(this);
            return super.accept(timeout);
        }
    }

    // Used both as the API's class name and as its instance id, so events come under this id.
    private static final String BT = "fenmero.bluetooth";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    // The order counts: the permission test compares the app's request with this array as a list.
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Activity main;
    private Page page;

    @Before
    public void startWithTheRadiosPermissions() throws Exception {
        // The queues are static and outlive a test, so sockets of an earlier test are dropped here
        // before they can be polled.
        ClientSocket.connected.clear();
        ServerSocket.listening.clear();
        // Granted before the activity starts; this also grants both location permissions, so every
        // test starts with location allowed.
        shadowOf(AppHost.application()).grantPermissions(BLUETOOTH);
        main = AppHost.startLoaded(AppHost.launchIntent()).get();
        page = new Page(main);
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    // Reads the outcome right after exec, so it only suits commands that settle while the command
    // is handed over; for any other command it returns null. The instance id is the class name.
    private JSONObject call(String className, String method, JSONObject args) throws Exception {
        return Page.settled(page.exec(className, method, args, className));
    }

    // Page.awaitSettled with 5 s instead of 10; settledOrNull rewraps Page.settled's checked
    // exception, which the runUntil condition cannot throw, so a JSON failure fails the test.
    private static JSONObject awaitSettled(String transactionId) throws Exception {
        final JSONObject[] settled = new JSONObject[1];
        assertTrue(AppHost.runUntil(() -> (settled[0] = settledOrNull(transactionId)) != null, Duration.ofSeconds(5)));
        return settled[0];
    }

    private static JSONObject settledOrNull(String transactionId) {
        try {
            return Page.settled(transactionId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the API's next event of one of the names; returns its name and args. */
    private static JSONObject awaitEvent(String instanceId, String... names) throws Exception {
        // Collected across polls: Page.events takes the matching events out of the record, so each
        // poll only adds new ones, and events with other names stay in the record.
        final List<JSONObject> events = new ArrayList<>();
        assertTrue(AppHost.runUntil(() -> {
            for (String name : names) {
                try {
                    events.addAll(Page.events(instanceId, name));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return !events.isEmpty();
        }, Duration.ofSeconds(5)));
        return events.get(0);
    }

    /** The device's location provider that the app listens to reports the position. */
    private static void fix(LocationManager locations, double latitude, double longitude) {
        // Only providers that the app listens to get the position; accuracy is fixed at 5 m, which
        // the page later sees as the distance.
        for (String provider : locations.getAllProviders()) {
            if (!shadowOf(locations).getLocationUpdateListeners(provider).isEmpty()) {
                final Location location = new Location(provider);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAccuracy(5);
                location.setTime(System.currentTimeMillis());
                shadowOf(locations).simulateLocation(location);
            }
        }
        // Runs the app's location listeners and the page calls they post, so the test can read
        // them right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void geolocationGivesTheDevicesPositionWatchesUntilClearedAndTimesOut() throws Exception {
        shadowOf(AppHost.application()).grantPermissions(LOCATION);
        final LocationManager locations = main.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final String current = page.exec("fenmero.geolocation", "getCurrentPosition", new JSONObject(), "geo");
        // Still pending: no position has been reported yet.
        assertNull(Page.settled(current));
        fix(locations, 35.68, 139.76);
        final JSONObject coords = Page.settled(current).getJSONObject("result").getJSONObject("coords");
        assertEquals(35.68, coords.getDouble("latitude"), 1e-9);
        assertEquals(139.76, coords.getDouble("longitude"), 1e-9);
        // The fix's accuracy of 5 comes back as coords.distance.
        assertEquals(5, coords.getDouble("distance"), 1e-9);

        // The page's watch id "w" comes back as args.id of each onWatchPosition event.
        page.exec("fenmero.geolocation", "watchPosition", new JSONObject().put("watchId", "w"), "geo");
        fix(locations, 34.70, 135.50);
        final List<JSONObject> watched = Page.events("geo", "onWatchPosition");
        assertEquals(1, watched.size());
        assertEquals("w", watched.get(0).getJSONObject("args").getString("id"));
        assertEquals(34.70, watched.get(0).getJSONObject("args").getJSONObject("coords").getDouble("latitude"), 1e-9);
        final String clear = page.exec("fenmero.geolocation", "clearWatch", new JSONObject().put("watchId", "w"), "geo");
        assertEquals("nativeResolve", Page.settled(clear).getString("outcome"));
        // After clearWatch no location listener is left on any provider, the one-shot request's
        // included.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // With a 100 ms timeout and no fix, the command only settles once the time has passed, so
        // it is waited for rather than read at once.
        final String late = page.exec("fenmero.geolocation", "getCurrentPosition", new JSONObject().put("timeout", 100), "geo");
        assertEquals("TIMEOUT", awaitSettled(late).getJSONObject("error").getString("message"));
        // With the only provider turned off, the request is rejected at once with
        // POSITION_UNAVAILABLE.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        final JSONObject off = Page.settled(page.exec("fenmero.geolocation", "getCurrentPosition", new JSONObject(), "geo"));
        assertEquals("POSITION_UNAVAILABLE", off.getJSONObject("error").getString("message"));
    }

    // BluetoothClass has no public constructor, so ReflectionHelpers builds one from PHONE_SMART,
    // which getBondedDevices reports as deviceClass.
    private static BluetoothDevice device(String address, String name, int bondState) {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.PHONE_SMART)));
        return device;
    }

    @Test
    public void bluetoothTurnsOnAndOffDiscoversDevicesWithEventsListsTheBondedOnesAndTurnsDiscoverable() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Adapter off: Bluetooth is supported but not enabled, and discover settles with the error
        // DISABLED.
        shadowOf(adapter).setEnabled(false);
        assertTrue(call(BT, "isSupported", new JSONObject()).getBoolean("result"));
        assertFalse(call(BT, "isEnabled", new JSONObject()).getBoolean("result"));
        assertEquals("DISABLED", call(BT, "discover", new JSONObject()).getString("error"));
        assertEquals("nativeResolve", call(BT, "enable", new JSONObject()).getString("outcome"));
        assertTrue(adapter.isEnabled());

        // discover stays pending through discovery; found devices come as events, and the command
        // resolves only at ACTION_DISCOVERY_FINISHED.
        final String discover = page.exec(BT, "discover", new JSONObject(), BT);
        assertNull(Page.settled(discover));
        assertTrue(adapter.isDiscovering());
        // The ACTION_FOUND broadcast reaches the app's receiver and becomes a discoveredCallback
        // event with the device's name and address.
        AppHost.application().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:55", "Printer", BluetoothDevice.BOND_NONE)));
        shadowOf(Looper.getMainLooper()).idle();
        final JSONObject found = Page.events(BT, "discoveredCallback").get(0).getJSONObject("args");
        assertEquals("Printer", found.getString("name"));
        assertEquals("00:11:22:33:44:55", found.getString("address"));
        AppHost.application().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the single ACTION_FOUND, the finishedCallback args array holds one entry.
        assertEquals(1, Page.events(BT, "finishedCallback").get(0).getJSONArray("args").length());
        assertEquals("nativeResolve", Page.settled(discover).getString("outcome"));

        shadowOf(adapter).setBondedDevices(Collections.singleton(device("66:77:88:99:AA:BB", "Headset", BluetoothDevice.BOND_BONDED)));
        final JSONObject bonded = call(BT, "getBondedDevices", new JSONObject()).getJSONArray("result").getJSONObject(0);
        assertEquals("Headset", bonded.getString("name"));
        assertEquals(BluetoothDevice.BOND_BONDED, bonded.getInt("state"));
        assertEquals(BluetoothClass.Device.PHONE_SMART, bonded.getInt("deviceClass"));
        // discoverableOn asks the user through a system activity, so it stays pending until that
        // activity's result arrives.
        final String discoverable = page.exec(BT, "discoverableOn", new JSONObject().put("discoverableDuration", 60), BT);
        assertNull(Page.settled(discoverable));
        final ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(60, ask.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // Android answers a discoverable request with the granted duration as the result code,
        // here 60, which the app takes as consent.
        shadowOf(main).receiveResult(ask.intent, 60, null);
        assertEquals("nativeResolve", Page.settled(discoverable).getString("outcome"));
        assertEquals("nativeResolve", call(BT, "disable", new JSONObject()).getString("outcome"));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void bluetoothConnectsSendsAndDisconnectsTakesAConnectionThatItWatchesForAndReportsAFailedOne() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        page.exec(BT, "connect", new JSONObject().put("address", "00:11:22:33:44:55"), BT);
        // Waits up to 5 s for the app to connect on its own thread; this socket's feeder and sink
        // are the remote device's side.
        final ShadowBluetoothSocket remote = ClientSocket.connected.poll(5, TimeUnit.SECONDS);
        awaitEvent(BT, "onConnectionOpen");
        // Bytes the remote device sends arrive as onConnectionMessage, whose args is the text
        // "hello".
        remote.getInputStreamFeeder().write("hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", awaitEvent(BT, "onConnectionMessage").getString("args"));
        assertEquals("nativeResolve", call(BT, "send", new JSONObject().put("data", "ping")).getString("outcome"));
        final byte[] sent = new byte[4];
        // send writes exactly the 4 bytes of "ping" and nothing more, with no framing.
        assertEquals(4, remote.getOutputStreamSink().available());
        assertEquals(4, remote.getOutputStreamSink().read(sent));
        assertEquals("ping", new String(sent, StandardCharsets.UTF_8));
        assertEquals("nativeResolve", call(BT, "disconnect", new JSONObject()).getString("outcome"));
        // The test accepts either close or error as the end of the connection.
        awaitEvent(BT, "onConnectionClose", "onConnectionError");

        page.exec(BT, "watchConnection", new JSONObject(), BT);
        // watchConnection waits in accept; deviceConnected hands that waiting accept a socket from
        // a bonded device.
        final ShadowBluetoothServerSocket server = ServerSocket.listening.poll(5, TimeUnit.SECONDS);
        final BluetoothSocket incoming = server.deviceConnected(device("66:77:88:99:AA:BB", "Phone", BluetoothDevice.BOND_BONDED));
        awaitEvent(BT, "onWatchConnectionOpen");
        shadowOf(incoming).getInputStreamFeeder().write("hi there".getBytes(StandardCharsets.UTF_8));
        assertEquals("hi there", awaitEvent(BT, "onWatchConnectionMessage").getString("args"));
        assertEquals("nativeResolve", call(BT, "disconnect", new JSONObject()).getString("outcome"));
        awaitEvent(BT, "onWatchConnectionClose", "onWatchConnectionError");

        // "nowhere" is no Bluetooth address, so connecting fails and comes back as an
        // onConnectionError event whose code is UNKNOWN_ERROR and whose message names the address.
        page.exec(BT, "connect", new JSONObject().put("address", "nowhere"), BT);
        final JSONObject error = awaitEvent(BT, "onConnectionError").getJSONObject("args");
        assertEquals("UNKNOWN_ERROR", error.getString("code"));
        assertTrue(error.getString("message"), error.getString("message").contains("nowhere"));
    }

    @Test
    public void bluetoothAsksForItsPermissionsAndAnswersWithoutAdapterOrLocation() throws Exception {
        // With the permissions denied, the command makes the app ask for all five, in the order of
        // BLUETOOTH.
        shadowOf(AppHost.application()).denyPermissions(BLUETOOTH);
        final String denied = page.exec(BT, "isEnabled", new JSONObject(), BT);
        final ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(BLUETOOTH), Arrays.asList(request.requestedPermissions));
        final int[] results = new int[BLUETOOTH.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Robolectric delivers a permission answer as an activity result with this internal who
        // string and the app's request code; every permission denied makes the command reject.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", BaseAppActivity.REQUEST_CODE_REQUEST_PERMISSIONS,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, BLUETOOTH)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        assertEquals("nativeReject", Page.settled(denied).getString("outcome"));

        shadowOf(AppHost.application()).grantPermissions(BLUETOOTH);
        // Even with the permissions granted, Bluetooth calls fail with LOCATION_NOT_ENABLE while
        // location is off.
        shadowOf(main.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals("LOCATION_NOT_ENABLE", call(BT, "isEnabled", new JSONObject()).getString("error"));
        // Without an adapter, isSupported answers false and enable fails with NOT_SUPPORTED.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(call(BT, "isSupported", new JSONObject()).getBoolean("result"));
        assertEquals("NOT_SUPPORTED", call(BT, "enable", new JSONObject()).getString("error"));
    }

    @Test
    public void wifiReportsItsStateNetworkScanAndAddressesAndAndroid10sLimits() throws Exception {
        shadowOf(AppHost.application()).grantPermissions(LOCATION);
        final WifiManager wifi = AppHost.application().getSystemService(WifiManager.class);
        // Wi-Fi on and joined to "Home"; the two scan results below are "Home" and "Cafe".
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes(StandardCharsets.UTF_8))
                .setBssid("02:00:00:00:00:01").build());
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Home", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:02", "[ESS]", -70, 5180)));
        assertEquals("WIFI_ON", call("fenmero.wifi", "getStatus", new JSONObject()).getString("result"));
        assertEquals("Home", call("fenmero.wifi", "getCurrentSSID", new JSONObject()).getString("result"));
        assertEquals("02:00:00:00:00:01", call("fenmero.wifi", "getCurrentBSSID", new JSONObject()).getString("result"));
        // The SSID list follows the order of the scan results.
        assertEquals("[\"Home\",\"Cafe\"]", call("fenmero.wifi", "getSSIDList", new JSONObject()).getJSONArray("result").toString());
        // Index 1 is the second scan result, "Cafe"; its frequency and level are passed on as the
        // scan reports them.
        final JSONObject cafe = call("fenmero.wifi", "getAccessPointList", new JSONObject()).getJSONArray("result").getJSONObject(1);
        assertEquals("Cafe", cafe.getString("ssid"));
        assertEquals(5180, cafe.getInt("frequency"));
        assertEquals(-70, cafe.getInt("level"));
        // The IPv4 list leaves out loopback; for IPv6 the test only checks that the result is an
        // array.
        final JSONArray addresses = call("fenmero.wifi", "getCurrentIPv4Address", new JSONObject()).getJSONArray("result");
        assertFalse(addresses.toString().contains("127.0.0.1"));
        call("fenmero.wifi", "getCurrentIPv6Address", new JSONObject()).getJSONArray("result");
        // These five methods all fail with NOT_SUPPORTED_IN_ANDROID10; the method name is the
        // assertion message, so a failure shows which one.
        for (String method : new String[] {"on", "off", "connect", "getConfiguredNetworks", "hadConnected"}) {
            assertEquals(method, "NOT_SUPPORTED_IN_ANDROID10", call("fenmero.wifi", method, new JSONObject()).getString("error"));
        }

        // With Wi-Fi off, getStatus gives WIFI_OFF, the SSID list fails with DISCONNECT and the
        // current SSID with NOT_SUPPORTED.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals("WIFI_OFF", call("fenmero.wifi", "getStatus", new JSONObject()).getString("result"));
        assertEquals("DISCONNECT", call("fenmero.wifi", "getSSIDList", new JSONObject()).getString("error"));
        assertEquals("NOT_SUPPORTED", call("fenmero.wifi", "getCurrentSSID", new JSONObject()).getString("error"));
        // Without the Wi-Fi state permission, the access point list fails with PERMISSION_DENIED.
        shadowOf(wifi).setAccessWifiStatePermission(false);
        assertEquals("PERMISSION_DENIED", call("fenmero.wifi", "getAccessPointList", new JSONObject()).getString("error"));
    }
}
