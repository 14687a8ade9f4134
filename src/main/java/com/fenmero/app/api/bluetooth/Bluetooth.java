/*
 * Exposes classic Bluetooth operations as named methods registered in the constructor, each taking
 * a callback id and JSON params and always returning true. Quick calls check adapter, location and
 * enabled state in turn and answer at once through reply or sendEvent. Discovery and the
 * discoverable prompt finish later, so their callback ids wait in pendingCallbacks until the
 * broadcast receiver or onActivityResult takes them. Outgoing (connect) and incoming
 * (watchConnection) links share one connectionThread, and whichever opens a socket publishes its
 * output stream in outputStream for send. disconnect stops that thread and closes the stream.
 */
package com.fenmero.app.api.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import com.fenmero.app.api.core.ApiBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Bluetooth extends ApiBase {
    private static final String TAG = "Fenmero_" + Bluetooth.class.getSimpleName();
    /**
     * The same UUID serves connect as client and watchConnection as server, so two devices running
     * this code can reach each other.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Written by the connection threads and read by send and disconnect; it is null whenever no
     * socket is open.
     */
    private OutputStream outputStream = null;

    public Bluetooth(Context context) {
        super(context);

        registerMethod("isSupported", this::isSupported);
        registerMethod("isEnabled", this::isEnabled);
        registerMethod("enable", this::enable);
        registerMethod("disable", this::disable);
        registerMethod("discover", this::discover);
        registerMethod("cancelDiscovery", this::cancelDiscovery);
        registerMethod("getBondedDevices", this::getBondedDevices);
        registerMethod("discoverableOn", this::makeDiscoverable);
        registerMethod("watchConnection", this::watchConnection);
        registerMethod("connect", this::connect);
        registerMethod("send", this::send);
        registerMethod("disconnect", this::disconnect);

        // The receiver hears only found devices and the end of discovery, and it stays registered
        // for the life of the context.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BroadcastReceiver discoverReceiver = new BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Each found device is emitted at once and also added to devices, the list that is
                // sent whole when discovery finishes.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String str = "";
                    str += "Name : " + device.getName() + ":";
                    str += "Device Class : " + (device.getBluetoothClass() != null ? device.getBluetoothClass().getDeviceClass() : null) + ":";
                    str += "MAC Address : " + device.getAddress() + ":";
                    str += "State : " + device.getBondState() + ":";

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    // If any getter throws, for example because getBluetoothClass returns null,
                    // the device is left out of devices but the partly filled map is still emitted
                    // below.
                    try {
                        data.put("name", device.getName());
                        data.put("address", device.getAddress());
                        data.put("deviceClass", device.getBluetoothClass().getDeviceClass());
                        data.put("state", device.getBondState());
                        devices.add(data);
                    } catch (Exception ex) {

                    }
                    emit("discoveredCallback", data);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // The collected list goes to the event listeners, and the open discover call,
                    // if any, is answered only here.
                    emit("finishedCallback", devices);
                    String cbid = takePending("discover");
                    if (cbid != null) {
                        reply(cbid);
                    }
                } else {
                    // The filter admits only the two actions above, so this branch is reached only
                    // if other actions are added to it.
                    String cbid = takePending("discover");
                    if (cbid != null) {
                        sendEvent(cbid, "UNKNOWN_ERROR");
                    }
                }
            }
        };
        // Registering in the constructor means each instance adds its own receiver.
        context.registerReceiver(discoverReceiver, filter);
    }

    /**
     * Up to Android 9 (P) location state is not checked; from Android 10 this returns whether
     * location services are switched on.
     */
    private boolean isLocationReady(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }

    @SuppressLint("MissingPermission")
    private boolean cancelDiscovery(String callbackId, JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }
        // Cancelling ends any pending discover call here, since its finished broadcast will no
        // longer find a pending id to answer.
        reply(takePending("discover"));
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            reply(callbackId);
        } catch (Exception ex) {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Maps an operation key ("discover" or "discoverableOn") to the one callback id waiting for
     * it; every access locks the map.
     */
    private final HashMap<String, String> pendingCallbacks = new HashMap<String, String>();

    /**
     * Holds one caller per key: a second discover sent before the first finishes gets BUSY and
     * false, and nothing is started for it.
     */
    private boolean beginOperation(String key, String callbackId) {
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.containsKey(key)) {
                sendEvent(callbackId, "BUSY");
                return false;
            } else {
                pendingCallbacks.put(key, callbackId);
                return true;
            }
        }
    }

    /**
     * The call is not answered directly; the opening, messages, closing or error of the link are
     * reported through emitted events.
     */
    @SuppressLint("MissingPermission")
    private boolean connect(final String callbackId, final JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }
        if (!isBluetoothEnabled()) {
            sendEvent(callbackId, "DISABLED");
            return true;
        }

        // A running link thread is interrupted, but it only notices the interrupt during its
        // sleep, not while blocked in read.
        if (connectionThread != null && connectionThread.isAlive() && !connectionThread.isInterrupted()) {
            connectionThread.interrupt();
        }
        connectionThread = new Thread() {
            public void run() {
                BluetoothSocket socket = null;
                OutputStream output = null;
                // Cleared before connecting so send writes nothing until the new socket is open.
                outputStream = null;
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    // Discovery is cancelled first because it slows down an RFCOMM connect; a
                    // missing "address" param throws JSONException and ends as onConnectionError.
                    adapter.cancelDiscovery();
                    BluetoothDevice remoteDevice = adapter.getRemoteDevice(params.getString("address"));
                    socket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the link is up or fails; a failure throws and is handled by the
                    // catch below.
                    socket.connect();

                    emit("onConnectionOpen");
                    InputStream in = socket.getInputStream();
                    output = socket.getOutputStream();
                    // Published only after both streams are obtained, so send never sees a stream
                    // without its socket.
                    outputStream = output;
                    while (true) {
                        // Each read takes at most 10240 bytes. With rc = 5, only the first 5 bytes
                        // are decoded, using the platform default charset, into the emitted
                        // message.
                        byte[] buffer = new byte[10240];
                        int rc = in.read(buffer);
                        if (rc > 0) {
                            emit("onConnectionMessage", new String(buffer, 0, rc));
                        }
                        // The 100 ms pause is the only point where an interrupt from connect,
                        // watchConnection or disconnect is seen.
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex2) {
                            // Catching InterruptedException clears the interrupt flag, so it is
                            // set again before the close event is emitted and the loop ends.
                            Thread.currentThread().interrupt();
                            emit("onConnectionClose", null);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions whose text contains "close" or "abort", such as a read ended by
                    // closing the socket, count as a normal close; anything else goes to listeners
                    // as a code and message map.
                    String err = ex.toString();
                    if (err != null && (err.contains("close") || err.contains("abort"))) {
                        emit("onConnectionClose", null);
                    } else {
                        emit("onConnectionError", error("UNKNOWN_ERROR", ex.toString()));
                    }
                } finally {
                    // The streams and socket are closed on every exit path, including a failed
                    // connect where socket is not yet connected.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception ex2) {

                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ex2) {

                        }
                    }
                }

            }
        };
        connectionThread.start();
        return true;
    }

    private void sendError(String callbackId, String code, String message) {
        sendEvent(callbackId, error(code, message));
    }

    /**
     * Builds the {code, message} map that error events and sendError carry.
     */
    private static HashMap<String, String> error(String code, String message) {
        HashMap<String, String> error = new HashMap<String, String>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    /**
     * adapter.disable returning false, or throwing (for example SecurityException), both lead to
     * UNKNOWN_ERROR.
     */
    @SuppressLint("MissingPermission")
    private boolean disable(String callbackId, JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }
        boolean result = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            result = adapter.disable();
        } catch (Exception ex) {
        }
        if (result) {
            reply(callbackId);
        } else {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Always answers with reply, even when there was no link or discovery to stop.
     */
    @SuppressLint("MissingPermission")
    private boolean disconnect(String callbackId, JSONObject params) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter throws NullPointerException here, which the empty catch absorbs.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Exception ex) {
        }
        // The interrupt alone is not enough while the thread waits in read, hence the stream close
        // below.
        if (connectionThread != null && connectionThread.isAlive() && !connectionThread.isInterrupted()) {
            connectionThread.interrupt();
        }
        // Closing the stream closes its socket, which ends a read that the interrupt cannot reach.
        OutputStream out = outputStream;
        outputStream = null;
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {
            }
        }

        reply(callbackId);
        return true;
    }

    /**
     * Checks adapter, location and enabled state, then starts discovery while leaving the call
     * pending under "discover".
     */
    @SuppressLint("MissingPermission")
    private boolean discover(String callbackId, JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }
        if (!isBluetoothEnabled()) {
            sendEvent(callbackId, "DISABLED");
            return true;
        }
        // The call stays open: the receiver answers it on ACTION_DISCOVERY_FINISHED.
        if (!beginOperation("discover", callbackId)) return true;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The old result list is emptied before a new scan so finishedCallback carries only
            // devices from this run.
            synchronized (devices) {
                devices.clear();
            }
            adapter.startDiscovery();
            return true;
        } catch (Exception ex) {
            // The pending entry is dropped on failure so later discover calls are not refused as
            // BUSY.
            removePending("discover");
            sendEvent(callbackId, "UNKNOWN_ERROR");
            return true;
        }
    }

    /**
     * Opens the system prompt asking the user to make the device discoverable, answering the call
     * in onActivityResult.
     */
    private boolean makeDiscoverable(String callbackId, JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }

        // Used when "discoverableDuration" is missing or not an integer, since getInt throws and
        // the catch keeps 120 seconds.
        int duration = 120;

        try {
            duration = params.getInt("discoverableDuration");
        } catch (Exception ex) {
        }

        if (!beginOperation("discoverableOn", callbackId)) return true;

        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            // Request code 0 is what onActivityResult matches to find this call.
            startActivityForResult(intent, 0);
            return true;
        } catch (Exception ex) {
            removePending("discoverableOn");
            sendEvent(callbackId, "UNKNOWN_ERROR");
            return true;
        }
    }

    /**
     * adapter.enable returning false, or throwing, both lead to UNKNOWN_ERROR.
     */
    @SuppressLint("MissingPermission")
    private boolean enable(String callbackId, JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }
        boolean result = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            result = adapter.enable();
        } catch (Exception ex) {
        }
        if (result) {
            reply(callbackId);
        } else {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Returns a list of name, address, deviceClass and state maps for paired devices.
     */
    @SuppressLint("MissingPermission")
    private boolean getBondedDevices(String callbackId, JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isBluetoothEnabled()) {
            sendEvent(callbackId, "DISABLED");
            return true;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                // A device whose fields throw, such as one with a null Bluetooth class, is left
                // out rather than failing the whole list.
                try {
                    item.put("name", device.getName());
                    item.put("address", device.getAddress());
                    item.put("deviceClass", device.getBluetoothClass().getDeviceClass());
                    item.put("state", device.getBondState());
                    data.add(item);
                } catch (Exception ex) {

                }
            }
            sendEventWithResult(callbackId, data);
        } catch (Exception ex) {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * The system dialog sets the result code to the chosen duration when the user agrees and to 0
     * (RESULT_CANCELED) when not, so a positive code means success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            String callbackId = takePending("discoverableOn");
            if (resultCode > 0) {
                reply(callbackId);
            } else {
                notifyWeb(callbackId);
            }
        }
    }

    /**
     * Returns and removes the id waiting for key, or null when none waits; locking keeps the read
     * and removal atomic.
     */
    private String takePending(String key) {
        synchronized (pendingCallbacks) {
            String ret = pendingCallbacks.get(key);
            pendingCallbacks.remove(key);
            return ret;
        }
    }
    private void removePending(String key) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.remove(key);
        }
    }

    /**
     * An exception while reading the state reports false instead of an error.
     */
    @SuppressLint("MissingPermission")
    private boolean isEnabled(String callbackId, JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }
        boolean result = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            result = adapter.isEnabled();
        } catch (Exception ex) {
        }
        sendEventWithResult(callbackId, result);
        return true;
    }

    /**
     * Reports only whether a default adapter exists, with no location or enabled checks.
     */
    private boolean isSupported(String callbackId, JSONObject params) {
        sendEventWithResult(callbackId, hasAdapter());
        return true;
    }

    /**
     * Filled by the discovery receiver and cleared by discover; each entry has name, address,
     * deviceClass and state.
     */
    private final ArrayList<HashMap<String, Object>> devices = new ArrayList<HashMap<String, Object>>();

    /**
     * Writes the "data" param to the open stream; a missing param leaves it as "", which writes
     * zero bytes.
     */
    private boolean send(String callbackId, JSONObject params) {
        String param = "";
        try {
            String value = params.getString("data");
            if (value != null && value.length() > 0) {
                param = value;
            }
        } catch (Exception ex) {
        }

        try {
            // With no open stream nothing is written, yet the call is still answered with reply;
            // only a failed write leads to notifyWeb.
            if (outputStream != null) {
                outputStream.write(param.getBytes());
            }
            reply(callbackId);
        } catch (Exception ex) {
            notifyWeb(callbackId);
        }
        return true;
    }

    /**
     * One thread at a time is meant to own the link; starting connect or watchConnection
     * interrupts the previous one.
     */
    private Thread connectionThread = null;
    /**
     * Kept so the next watchConnection can close the listener left by an earlier call.
     */
    private BluetoothServerSocket watchServerSocket = null;

    /**
     * Listens for one incoming connection, then reads from it in a loop; results go out as
     * onWatchConnection events and only setup failures answer the call.
     */
    @SuppressLint("MissingPermission")
    private boolean watchConnection(final String callbackId, final JSONObject params) {
        if (!hasAdapter()) {
            sendEvent(callbackId, "NOT_SUPPORTED");
            return true;
        }
        if (!isLocationReady(context)) {
            sendEvent(callbackId, "LOCATION_NOT_ENABLE");
            return true;
        }
        if (!isBluetoothEnabled()) {
            sendEvent(callbackId, "DISABLED");
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Closing the previous listener ends an accept that the interrupt cannot reach, and frees
        // the UUID for the new one.
        if (watchServerSocket != null) {
            try {
                watchServerSocket.close();
            } catch (Exception ex) {
            }
        }

        final BluetoothServerSocket serverSocket;

        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord("fenmero_bluetooth", SPP_UUID);
            // A null socket is turned into an exception so both failure forms reach the same error
            // reply.
            if (serverSocket == null) throw new Exception();
        } catch (Exception ex) {
            sendError(callbackId, "UNKNOWN_ERROR", "listenUsingRfcommWithServiceRecord faild.");
            return true;
        }

        // Recorded before the thread starts so a later watchConnection can close this listener.
        watchServerSocket = serverSocket;

        if (connectionThread != null && connectionThread.isAlive() && !connectionThread.isInterrupted()) {
            connectionThread.interrupt();
        }
        connectionThread = new Thread() {
            public void run() {
                BluetoothSocket socket = null;
                OutputStream output = null;
                InputStream socketIn = null;
                // Cleared so send writes nothing until a client has connected.
                outputStream = null;
                try {
                    while (true) {
                        // accept blocks until a client connects; once socket is set it is never
                        // replaced, so only one client is served per call.
                        if (socket == null) {
                            socket = serverSocket.accept();
                            if (socket != null) {
                                emit("onWatchConnectionOpen");
                            }
                        }
                        if (socket != null) {
                            // The streams are fetched once, on the first pass after accept, and
                            // reused by every later read.
                            if (socketIn == null) {
                                socketIn = socket.getInputStream();
                                output = socket.getOutputStream();
                                outputStream = output;
                            }

                            byte[] buffer = new byte[10240];
                            int rc = socketIn.read(buffer);
                            if (rc > 0) {
                                emit("onWatchConnectionMessage", new String(buffer, 0, rc));
                            }
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex2) {
                            Thread.currentThread().interrupt();
                            emit("onWatchConnectionClose", null);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    String err = ex.toString();
                    // Only "close" is treated as a normal end here, so a closed listener or socket
                    // emits onWatchConnectionClose while other failures emit an error map.
                    if (err != null && err.contains("close")) {
                        emit("onWatchConnectionClose", null);
                    } else {
                        emit("onWatchConnectionError", error("UNKNOWN_ERROR", ex.toString()));
                    }
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception ex2) {

                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ex2) {

                        }
                    }
                    // The listener is closed as well, so every exit frees the UUID for a later
                    // watchConnection.
                    try {
                        serverSocket.close();
                    } catch (Exception ex2) {

                    }
                }

            }
        };
        connectionThread.start();
        return true;
    }

    /**
     * Returns the permission names for the running SDK level: from level 31 the split scan,
     * advertise and connect permissions plus location, and before that the older BLUETOOTH and
     * BLUETOOTH_ADMIN pair with location.
     */
    @Override
    protected String[] getDefaultArgNames() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
        }
        return new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
    }

    /**
     * Returns false when there is no adapter too, since the NullPointerException is caught.
     */
    @SuppressLint("MissingPermission")
    private boolean isBluetoothEnabled() {
        boolean result = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            result = adapter.isEnabled();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which makes this false.
     */
    private boolean hasAdapter() {
        boolean result = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                result = true;
            }
        } catch (Exception ex) {
        }
        return result;
    }

}
