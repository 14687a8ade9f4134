package com.fenmero.app.api.geolocation;

import android.Manifest;
import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Bridges the script-side geolocation calls to GeoLocationManager and turns its callbacks into
 * events. Each instance owns one manager.
 */
public class GeoLocation extends ApiBase implements GeoLocationManager.GeoLocationListener {
    private static final String TAG = "Fenmero_" + GeoLocation.class.getSimpleName();
    private GeoLocationManager locationManager;
    /**
     * Default interval between each update
     */
    public final static long DEFAULT_FREQUENCY = 10000L;
    /**
     * Default high accuracy option
     */
    public final static boolean DEFAULT_ENABLE_HIGH_ACCURACY = false;

    /**
     * Private class to hold request data
     */
    private class RequestData {
        /**
         * Defines how often the application would like to receive location updates
         */
        long frequency;
        /**
         * Request timeout in milliseconds
         */
        long timeout;
        /**
         * Length of time, in milliseconds, we're willing to use a cached position. A value of zero indicates
         * a request for a new location fix.
         */
        long maximumAge;
        /**
         * Gets the identifier for the watch call.
         */
        String watchId;
        /**
         * Gets whether high accuracy location request is enabled or not.
         */
        boolean enableHighAccuracy;
    }

    public GeoLocation(Context context) {
        super(context);

        // These registered names are what the script side calls. Each handler returns true once
        // the request has been handed to the manager; results arrive later as events.
        registerMethod("getCurrentPosition", (callbackId, args) -> GeoLocation.this.getCurrentPosition(callbackId, args));
        registerMethod("watchPosition", (callbackId, args) -> GeoLocation.this.watchPosition(callbackId, args));
        registerMethod("clearWatch", (callbackId, args) -> GeoLocation.this.clearWatch(callbackId, args));

        // initialize location manager
        locationManager = new GeoLocationManager(context, this);
    }

    /**
     * Helper method to parse the request data
     *
     * @param json request parameters
     * @return request data
     */
    private RequestData parseRequest(JSONObject json) {
        // A missing "watchId" key gives an empty string from optString, not null. The manager then
        // treats it as an ordinary id.
        RequestData data = new RequestData();

        // parse watch id
        data.watchId = json.optString("watchId");

        // parse request timeout
        data.timeout = 60 * 1000;
        // Missing, zero or negative values keep the default. For example, 0 or -5 gives 60000 ms.
        long timeout = json.optLong("timeout", data.timeout);
        if (timeout > 0) {
            data.timeout = timeout;
        }

        // parse maximum age
        data.maximumAge = 0;
        // The default of 0 means a cached position is never reused unless the caller passes a
        // positive age. For example, 5000 lets a fix younger than 5 s answer at once.
        long maximumAge = json.optLong("maximumAge", data.maximumAge);
        if (maximumAge > 0) {
            data.maximumAge = maximumAge;
        }

        // parse update frequency
        data.frequency = DEFAULT_FREQUENCY;
        // Non-positive frequencies fall back to DEFAULT_FREQUENCY (10000 ms).
        long frequency = json.optLong("frequency", data.frequency);
        if (frequency > 0) {
            data.frequency = frequency;
        }

        // parse high accuracy preference
        data.enableHighAccuracy = json.optBoolean("enableHighAccuracy", DEFAULT_ENABLE_HIGH_ACCURACY);

        return data;
    }

    /**
     * Only watchId is used here; the other parsed fields are ignored.
     */
    private boolean clearWatch(String callbackId, JSONObject args) {
        RequestData requestData = parseRequest(args);
        locationManager.clearWatch(requestData.watchId);
        reply(callbackId);
        return true;
    }

    private boolean getCurrentPosition(String callbackId, JSONObject args) {
        RequestData requestData = parseRequest(args);
        locationManager.requestCurrentPosition(callbackId, requestData.frequency, requestData.timeout, requestData.maximumAge, requestData.enableHighAccuracy);
        return true;
    }


    /**
     * A null watchId leaves out "id", and null data leaves out "coords" and "timestamp". So the
     * map can come back empty. The "distance" key carries the accuracy value.
     */
    private HashMap<String, Object> toPositionResult(String watchId, GeoLocationManager.CoordinateData data) {
        HashMap<String, Object> result = new HashMap<>();

        if (watchId != null) {
            result.put("id", watchId);
        }

        if (data != null) {
            HashMap<String, Object> coords = new HashMap<>();
            coords.put("latitude", data.latitude);
            coords.put("longitude", data.longitude);
            coords.put("altitude", data.altitude);
            coords.put("distance", data.accuracy);
            coords.put("altitudeAccuracy", data.altitudeAccuracy);
            coords.put("heading", data.heading);
            coords.put("speed", data.speed);

            result.put("coords", coords);
            result.put("timestamp", data.time);
        }

        return result;
    }

    private boolean watchPosition(String callbackId, JSONObject args) {// parse request parameters
        RequestData requestData = parseRequest(args);

        // register watch call
        locationManager.requestWatch(callbackId, requestData.watchId, requestData.frequency, requestData.timeout, requestData.maximumAge, requestData.enableHighAccuracy);
        return true;
    }


    @Override
    public void onWatchPosition(String watchId, GeoLocationManager.CoordinateData data) {
        // Watch updates are emitted as a named event rather than answered through a callback id.
        // The script side tells watches apart by "id".
        HashMap result = toPositionResult(watchId, data);
        emit("onWatchPosition", result);
    }

    @Override
    public void onError(String watchId, String code, String message) {
        HashMap result = new HashMap();
        result.put("code", code);
        result.put("message", message);

        // Errors are routed by whatever id the manager passes. For both one-shot and watch
        // requests that is the stored requestId, the callback id.
        sendEvent(watchId, result);
    }

    @Override
    public void onCurrentPosition(String callbackId, GeoLocationManager.CoordinateData data) {
        // One-shot results carry no "id" and are answered through their own callback id.
        HashMap result = toPositionResult(null, data);
        sendEventWithResult(callbackId, result);
    }

    @Override
    protected void onShow() {
        super.onShow();

        // resume location updates
        locationManager.resume();
    }

    @Override
    protected void onHide() {
        super.onHide();

        // stop request timers and location updates
        locationManager.pause();
    }

    /**
     * The default argument names are the two location permissions the manager checks before
     * starting updates.
     */
    @Override
    protected String[] getDefaultArgNames() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
