package com.fenmero.app.api.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one-shot and watch requests in plain HashMaps. Location callbacks arrive on the main
 * looper, and each WatchTask's Timer thread hands its timeout on to the main looper too.
 */
public class GeoLocationManager {
    private static final String TAG = "Fenmero_" + GeoLocationManager.class.getSimpleName();
    private Context context;
    /**
     * The low level location manager reference
     */
    private LocationManager locationManager;
    /**
     * The list of one-shot requests
     */
    private HashMap<String, WatchData> oneShotRequests = new HashMap<String, WatchData>();
    /**
     * The list of watch calls
     */
    private HashMap<String, WatchData> watchRequests = new HashMap<String, WatchData>();
    /**
     * Last location information collected
     */
    private CoordinateData lastPosition = new CoordinateData();
    /**
     * Is true if location update requested
     */
    private boolean locationRequested = false;
    /**
     * The location listener instance
     */
    private LocationListener locationListener = new LocationListener() {
        // The position is stored before anyone is notified, so listeners see the fresh fix.
        // Refreshing comes last, so completed one-shots are already removed when the criteria are
        // recomputed.
        public void onLocationChanged(Location location) {
            // update last location information
            updateLastPosition(location);
            // notify success to one-shot requests
            completeOneShotRequests();
            // notify success to watch requests
            notifyWatchRequests();
            // refresh location updates with new parameters
            refreshUpdates();
        }

        public void onProviderDisabled(String provider) {
            // intentional NOP
        }

        public void onProviderEnabled(String provider) {
            // intentional NOP
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // intentional NOP
        }
    };

    private GeoLocationListener listener;

    /**
     * Initializes GeoLocationManager
     *
     * @param context  context
     * @param listener event listener
     */
    public GeoLocationManager(Context context, GeoLocationListener listener) {
        // The system service is taken from the application context. The given context is kept for
        // permission checks.
        Context applicationContext = context.getApplicationContext();
        this.context = context;
        locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /**
     * Helper method to update last location information
     *
     * @param location last location
     */
    private void updateLastPosition(Location location) {
        lastPosition.latitude = (double) location.getLatitude();
        lastPosition.longitude = (double) location.getLongitude();
        lastPosition.altitude = (double) location.getAltitude();
        lastPosition.accuracy = (float) location.getAccuracy();
        lastPosition.altitudeAccuracy = (float) location.getAccuracy();
        lastPosition.heading = (float) location.getBearing();
        lastPosition.speed = (float) location.getSpeed();
        lastPosition.time = location.getTime();
    }

    /**
     * Helper method to abort the watch task and call the error method
     * for all awaiting watch listeners.
     *
     * @param errorCode error code
     * @param errorMsg  error message
     */
    private void failAll(String errorCode, String errorMsg) {
        // do not forget call failure on all watch calls
        for (Map.Entry<String, WatchData> entry : oneShotRequests.entrySet()) {
            // Each timer is cancelled before the error is reported, so a pending timeout cannot
            // report a second error for the same request.
            cancelTimer(entry.getValue());
            listener.onError(entry.getValue().requestId, errorCode, errorMsg);
        }

        for (Map.Entry<String, WatchData> entry : watchRequests.entrySet()) {
            cancelTimer(entry.getValue());
            listener.onError(entry.getValue().requestId, errorCode, errorMsg);
        }

        // clear watch requests
        oneShotRequests.clear();
        // With both maps empty, a following refreshUpdates stops location updates.
        watchRequests.clear();
    }

    /**
     * Helper method to cancel one request timer
     *
     * @param watchData watch data to cancel
     */
    private void cancelTimer(WatchData watchData) {
        if (watchData.timer != null) {
            watchData.timer.cancel();
            watchData.timer = null;
        }
    }

    /**
     * Helper method to start timer for one-shot and watch operations
     *
     * @param watchData watch data to start
     */
    private void startTimer(WatchData watchData) {
        // A timer is armed at most once per request, and completed watches never get one. It fires
        // once, after frequency ms.
        if (watchData.timer == null && !watchData.completed) {
            watchData.timer = new Timer();
            watchData.timer.schedule(new WatchTask(watchData), watchData.frequency);
        }
    }

    /**
     * Helper method to complete one-shot requests
     */
    private void completeOneShotRequests() {
        // notify success to one-shot requests
        if (!oneShotRequests.isEmpty()) {
            for (Map.Entry<String, WatchData> entry : oneShotRequests.entrySet()) {
                // Every pending one-shot receives the same shared lastPosition object, keyed by
                // its request id.
                listener.onCurrentPosition(entry.getKey(), lastPosition);
                cancelTimer(entry.getValue());
            }
            // clear one-shot requests
            oneShotRequests.clear();
            // Updates are stopped here. The refreshUpdates call in onLocationChanged restarts them
            // if watches remain.
            stopUpdates();
        }
    }

    /**
     * Helper method to notify watch requests
     */
    private void notifyWatchRequests() {
        // notify success to watch requests
        for (Map.Entry<String, WatchData> entry : watchRequests.entrySet()) {
            // Watches stay registered after a fix. Marking them completed keeps resume from arming
            // their timeout again.
            listener.onWatchPosition(entry.getKey(), lastPosition);
            cancelTimer(entry.getValue());
            entry.getValue().completed = true;
        }
    }

    /**
     * Helper method to start location updates
     */
    private void startUpdates() {
        try {
            // set location update flag
            if (!locationRequested) {

                // The flag is set before the checks and reset on each early failure, so a later
                // call can try again.
                locationRequested = true;

                // dont start geo location updates if user doesn't allow to track location
                int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Updates start if either the fine or the coarse permission is granted. Only when
                // both are denied do all requests fail.
                if (fine != PackageManager.PERMISSION_GRANTED
                        && coarse != PackageManager.PERMISSION_GRANTED) {

                    locationRequested = false;
                    // permission not granted
                    failAll(Error.PERMISSION_DENIED.getCode(),
                            Error.PERMISSION_DENIED.getMessage());

                    return;
                }

                // check provider
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationRequested = false;
                    // gps provider not available
                    failAll(Error.POSITION_UNAVAILABLE.getCode(), Error.POSITION_UNAVAILABLE.getMessage());
                    return;
                }

                // find min. update frequency
                long timeout = 10 * 1000;
                boolean highAccuracy = false;
                for (Map.Entry<String, WatchData> entry : oneShotRequests.entrySet()) {
                    WatchData wd = entry.getValue();
                    if (timeout > wd.timeout) {
                        timeout = wd.timeout;
                    }

                    if (wd.enableHighAccuracy) {
                        highAccuracy = true;
                    }
                }

                for (Map.Entry<String, WatchData> entry : watchRequests.entrySet()) {
                    WatchData wd = entry.getValue();
                    if (timeout > wd.timeout) {
                        timeout = wd.timeout;
                    }

                    if (wd.enableHighAccuracy) {
                        highAccuracy = true;
                    }
                }


                Criteria criteria = new Criteria();
                // A single high-accuracy request raises accuracy and power for all requests.
                if (highAccuracy) {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setPowerRequirement(Criteria.POWER_HIGH);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                }

                criteria.setSpeedRequired(true);
                criteria.setBearingRequired(true);
                criteria.setAltitudeRequired(true);
                criteria.setCostAllowed(true);

                // start receiving location updates
                locationManager.requestLocationUpdates(timeout, 0, criteria, locationListener, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // failed to acquire location data
            failAll(Error.UNKNOWN_ERROR.getCode(), Error.UNKNOWN_ERROR.getMessage());
            // just to make sure that updates stopped
            stopUpdates();
        }
    }

    /**
     * Helper method to stop location updates
     */
    private void stopUpdates() {
        // Exceptions from removeUpdates are swallowed; the flag has already been cleared.
        try {
            // stop receiving location updates
            if (locationRequested) {
                locationRequested = false;
                // stop receiving location updates
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Refresh updates according to new parameters
     */
    private void refreshUpdates() {
        // startUpdates does nothing while the flag is set. Callers wanting new criteria call
        // stopUpdates first.
        if (oneShotRequests.isEmpty() && watchRequests.isEmpty()) {
            // stop location updates to reduce the cost
            stopUpdates();
        } else {
            // refresh updates with new criteria
            startUpdates();
        }
    }

    /**
     * Temporarily stops all operations
     */
    public void pause() {
        for (Map.Entry<String, WatchData> entry : oneShotRequests.entrySet()) {
            cancelTimer(entry.getValue());
        }

        for (Map.Entry<String, WatchData> entry : watchRequests.entrySet()) {
            cancelTimer(entry.getValue());
        }

        stopUpdates();
    }

    /**
     * Removes watch call from call list. If the number of calls on the list
     * reaches zero this will also stop location updates, otherwise this will
     * refresh location updates according the new inputs
     *
     * @param watchId the watch id
     */
    public void clearWatch(String watchId) {
        // A null or unknown id is a no-op. The stop-then-refresh order re-requests updates with
        // criteria recomputed from the remaining requests.
        if (watchId != null && watchRequests.containsKey(watchId)) {
            cancelTimer(watchRequests.remove(watchId));
            stopUpdates();
            refreshUpdates();
        }
    }

    /**
     * Request current position
     *
     * @param requestId          request id
     * @param timeout            minimum interval between location updates in milliseconds
     * @param frequency          delay in milliseconds before the request times out
     * @param maximumAge         maximum age in milliseconds
     * @param enableHighAccuracy enable high accuracy
     */
    public void requestCurrentPosition(String requestId, long timeout, long frequency, long maximumAge, boolean enableHighAccuracy) {
        // lastPosition is never null. Before any fix its time is 0, so diff equals the current
        // epoch milliseconds and only an enormous maximumAge would reuse the empty position.
        if (lastPosition != null) {
            long lastTime = System.currentTimeMillis();
            long diff = lastTime - lastPosition.time;
            if (diff < maximumAge) {
                // use last position
                listener.onCurrentPosition(requestId, lastPosition);
                return;
            }
        }
        // create watch data and put to one-shot request list
        WatchData watchData = new WatchData();

        watchData.requestId = requestId;
        watchData.timeout = timeout;
        watchData.frequency = frequency;
        watchData.enableHighAccuracy = enableHighAccuracy;

        oneShotRequests.put(requestId, watchData);
        startTimer(watchData);
        stopUpdates();
        refreshUpdates();
    }

    /**
     * Request watch position
     *
     * @param requestId          request id
     * @param watchId            watch id
     * @param timeout            minimum interval between location updates in milliseconds
     * @param frequency          delay in milliseconds before the request times out
     * @param maximumAge         maximum age in milliseconds
     * @param enableHighAccuracy enable high accuracy
     */
    public void requestWatch(String requestId, String watchId, long timeout, long frequency, long maximumAge, boolean enableHighAccuracy) {
        // A cache hit still registers the watch. It is marked completed and gets no timeout timer.
        boolean handled = false;
        if (lastPosition != null) {
            long lastTime = System.currentTimeMillis();
            long diff = lastTime - lastPosition.time;
            if (diff < maximumAge) {
                // use last position
                listener.onWatchPosition(watchId, lastPosition);
                handled = true;
            }
        }
        // add watch call to the list
        WatchData watchData = new WatchData();

        watchData.requestId = requestId;
        watchData.watchId = watchId;
        watchData.timeout = timeout;
        watchData.frequency = frequency;
        watchData.enableHighAccuracy = enableHighAccuracy;
        watchData.completed = handled;
        // Watches are keyed by watchId, so a repeated watchId replaces the earlier entry.
        watchRequests.put(watchId, watchData);

        if (!handled) {
            startTimer(watchData);
        }

        // start location updates by taking the min frequency
        stopUpdates();
        refreshUpdates();
    }

    /**
     * Resumes all operations
     */
    public void resume() {
        // restart the timers of all pending requests
        for (Map.Entry<String, WatchData> entry : oneShotRequests.entrySet()) {
            startTimer(entry.getValue());
        }

        for (Map.Entry<String, WatchData> entry : watchRequests.entrySet()) {
            startTimer(entry.getValue());
        }

        refreshUpdates();
    }

    /**
     * GeoLocationManager event handler
     */
    public interface GeoLocationListener {
        /**
         * Called once current position retrieved
         *
         * @param requestId request id
         * @param data      coordinate data
         */
        void onCurrentPosition(String requestId, GeoLocationManager.CoordinateData data);

        /**
         * Called once a watch operation updates a position
         *
         * @param requestId request id
         * @param data      coordinate data
         */
        void onWatchPosition(String requestId, GeoLocationManager.CoordinateData data);

        /**
         * Called once an error occurred on a request
         *
         * @param requestId request id
         * @param errorCode error code
         * @param errorMsg  error message
         */
        void onError(String requestId, String errorCode, String errorMsg);
    }

    /**
     * TimerTask class for the watch operation
     */
    private class WatchTask extends TimerTask {
        private WatchData watchData;

        WatchTask(WatchData watchData) {
            super();
            this.watchData = watchData;
        }

        @Override
        public void run() {
            // Handled on the main looper, where fixes and requests change the maps too. A request
            // answered, cleared or paused before then has had its timer cancelled.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (watchData.timer == null) {
                    return;
                }
                // The error is reported first, then the request is removed. Watches are removed by
                // watchId and one-shots by requestId.
                listener.onError(watchData.requestId, Error.TIMEOUT.getCode(), Error.TIMEOUT.getMessage());
                if (watchData.watchId != null) {
                    watchRequests.remove(watchData.watchId);
                } else {
                    oneShotRequests.remove(watchData.requestId);
                }

                // Stopping first forces refreshUpdates to re-request with criteria recomputed from
                // the requests that remain.
                stopUpdates();
                refreshUpdates();
            });
        }
    }

    /**
     * Private class to hold watch or one-shot request data
     */
    private class WatchData {
        /**
         * Delay in milliseconds after which the request times out
         */
        long frequency;
        /**
         * Minimum interval between location updates in milliseconds
         */
        long timeout;
        /**
         * Identifier of the watch call, null for one-shot requests
         */
        String watchId;
        /**
         * Gets whether high accuracy location request is enabled or not.
         */
        boolean enableHighAccuracy;
        /**
         * Watch timer
         */
        Timer timer;
        /**
         * Completed
         */
        boolean completed;
        /**
         * Callback id
         */
        String requestId;
    }

    /**
     * Error descriptions
     */
    private enum Error {
        /**
         * Every code is empty; the message holds the error name.
         */
        UNKNOWN_ERROR("", "UNKNOWN_ERROR"),
        POSITION_UNAVAILABLE("", "POSITION_UNAVAILABLE"),
        PERMISSION_DENIED("", "PERMISSION_DENIED"),
        TIMEOUT("", "TIMEOUT");

        private String code;
        private String message;

        Error(String code, String message) {
            this.code = code;
            this.message = message;
        }

        String getCode() {
            return code;
        }

        String getMessage() {
            return message;
        }
    }

    /**
     * Helper class to hold coordinate data
     */
    public class CoordinateData {
        /**
         * One instance is reused and overwritten on each fix. A receiver keeping the reference
         * sees later values.
         */
        public double altitude;
        public double latitude;
        public double longitude;
        public float accuracy;
        public float altitudeAccuracy;
        public float heading;
        public float speed;
        public long time;
    }
}
