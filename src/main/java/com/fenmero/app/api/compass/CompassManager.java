/*
 * Drives the magnetometer and accelerometer plus location updates, turning them into heading
 * readings for one-off requests and timed watches. Sensing runs only while at least one pending
 * request or watch exists: every change goes through updateSensing, which starts or stops the
 * listeners and the per-watch Timers. Each accelerometer sample, once both sensor arrays exist,
 * recomputes the shared currentData, answers and clears all pending requests, then re-evaluates
 * sensing. Watch timers read currentData on their Timer threads and forward it to the listener,
 * while location fixes only refresh the declination used for trueHeading.
 */
package com.fenmero.app.api.compass;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * コンパスマネージャークラス
 */
public class CompassManager {

    private static final String TAG = "Fenmero_" + CompassManager.class.getSimpleName();

    /**
     * One shared instance, changed in place and handed to listeners; -1 values mark that no
     * reading has arrived since the sensors started.
     */
    private CompassData currentData = new CompassData();
    /**
     * Command ids waiting for the next reading; as a set, a duplicate id is queued once and
     * answered once.
     */
    private HashSet<String> pendingRequests = new HashSet<>();
    /**
     * Watches keyed by id; entries survive stopSensors, which only cancels their timers.
     */
    private HashMap<String, WatchData> watches = new HashMap<>();
    /**
     * Guards against registering the sensor and location listeners twice.
     */
    private boolean listening = false;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private final Sensor magneticSensor;
    private final Sensor accelerometer;
    private CompassListener listener;
    /**
     * Null until the first location fix after startSensors; while null, trueHeading equals
     * magneticHeading and headingAccuracy is 0.
     */
    private GeomagneticField geomagneticField;
    private SensorEventListener sensorListener = new SensorEventListener() {
        private float[] gravity = null;
        private float[] geomagnetic = null;
        private long timestamp;
        // Set only by accelerometer samples, so magnetometer events alone never produce output and
        // the accelerometer rate paces updates.
        private boolean hasNewData = false;

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD: {
                    // Copied because the framework may reuse the event's values array.
                    geomagnetic = event.values.clone();
                }
                break;
                case Sensor.TYPE_ACCELEROMETER: {
                    gravity = event.values.clone();
                    hasNewData = true;
                    timestamp = System.currentTimeMillis();
                }
                break;
            }

            // Both vectors must have arrived at least once, and a new accelerometer sample must be
            // waiting.
            if (geomagnetic != null && gravity != null && hasNewData) {
                hasNewData = false;
                updateHeading();
                notifyListeners();
                // Re-evaluated after answering, so the sensors stop once the last one-off request
                // is served and no watch remains.
                updateSensing();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        private void updateHeading() {
            float orientation[] = new float[3];
            float R[] = new float[16];
            float I[] = new float[16];
            // Combines the gravity and magnetic vectors into a rotation matrix; getOrientation
            // then puts the azimuth in radians, between -π and π, into orientation[0].
            SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            computeOrientation(R, orientation);

            // 磁方位角
            float magHeading = (float)Math.toDegrees(orientation[0]);

            // 位置情報から得た磁場情報の偏角で補正する。
            // 磁場情報が未設定の場合は補正しない
            currentData.headingAccuracy = 0;
            float trueHeading = magHeading;
            if (geomagneticField != null) {
                currentData.headingAccuracy = geomagneticField.getDeclination();
                // 偏角で補正した真方位角
                trueHeading = currentData.headingAccuracy + magHeading;
            }
            // 角度を整理する。[0,360)
            if (magHeading < 0) {
                // For example, an azimuth of -90 degrees becomes 270.
                magHeading += 360;
            }
            // For example, magnetic -10 with declination 4 gives trueHeading -6, which is stored
            // as 354.
            if (trueHeading < 0) {
                trueHeading += 360;
            }

            currentData.magneticHeading = magHeading;
            currentData.trueHeading = trueHeading;

            // Wall-clock time of the accelerometer sample, not the sensor event's own timestamp.
            currentData.timestamp = timestamp;
        }

        private void computeOrientation(float[] R, float[] values) {
            SensorManager.getOrientation(R, values);
        }
    };
    /**
     * new Handler() binds to the looper of the thread that builds this object, so sensor callbacks
     * run on that thread.
     */
    final private Handler handler = new Handler();
    /**
     * timer is null while the watch is stopped and non-null while its task is scheduled.
     */
    private class WatchData {
        String id;
        long interval;
        Timer timer;
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the declination source changes here; headings are recomputed on the next
            // accelerometer sample.
            geomagneticField = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), System.currentTimeMillis());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    CompassManager(Context context, CompassListener listener) {
        Context appContext = context.getApplicationContext();
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;

        // Without a SensorManager both sensors stay null, so isAvailable returns false and Compass
        // rejects every command.
        if (sensorManager != null) {
            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else {
            magneticSensor = null;
            accelerometer = null;
        }
    }

    private void notifyListeners() {
        // Every queued request receives the same currentData object.
        for (String reqId : pendingRequests) {
            listener.onHeading(reqId, currentData);
        }
        pendingRequests.clear();
    }

    private void startSensors() {
        try {
            // Resets currentData to -1 so WatchTask stays silent until a fresh reading arrives,
            // and drops the old declination.
            if (listening == false) {
                listening = true;
                currentData.magneticHeading = -1;
                currentData.trueHeading = -1;
                currentData.headingAccuracy = -1;
                currentData.timestamp = -1;
                geomagneticField = null;
                sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_UI, handler);
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI, handler);
                // Asks for location at most every 5000 ms with no minimum distance, delivered on
                // the main looper.
                locationManager.requestLocationUpdates(5000, 0, new Criteria(), locationListener, Looper.getMainLooper());
            }

            // Runs even when already listening, so a newly added watch gets its timer while
            // running timers are skipped.
            for (HashMap.Entry<String, WatchData> entry : watches.entrySet()) {
                final WatchData watch = entry.getValue();
                if (watch.timer != null) {
                    // already started.
                    continue;
                }
                watch.timer = new Timer();
                // Fires first after one interval, then every interval; interval 1000 fires at 1 s,
                // 2 s, 3 s and so on.
                watch.timer.schedule(new WatchTask(watch.id), watch.interval, watch.interval);
            }
        } catch (Exception e) {
        }
    }

    private void stopSensors() {
        try {
            if (listening == true) {
                listening = false;
                sensorManager.unregisterListener(sensorListener);
                locationManager.removeUpdates(locationListener);
            }

            for (HashMap.Entry<String, WatchData> entry : watches.entrySet()) {
                WatchData watch = entry.getValue();
                if (watch.timer == null) {
                    // already stopped.
                    continue;
                }
                watch.timer.cancel();
                // Cleared so a later startSensors creates a new Timer, since a cancelled Timer
                // cannot be scheduled again.
                watch.timer = null;
            }
        } catch (Exception e) {
        }
    }

    private void updateSensing() {
        // The single on/off decision: stop when nothing is waiting, otherwise start, which skips
        // listeners and timers that are already running.
        if (pendingRequests.isEmpty() && watches.isEmpty()) {
            stopSensors();
        } else {
            startSensors();
        }
    }

    public void requestHeading(String reqId) {
        if (pendingRequests.contains(reqId) == false) {
            pendingRequests.add(reqId);
            updateSensing();
        }
    }

    public void addWatch(String watchId, long interval) {
        // Null ids, non-positive intervals and duplicate ids are dropped without notice.
        if (watchId == null || interval <= 0 || watches.containsKey(watchId)) {
            return;
        }
        WatchData watch = new WatchData();
        watch.id = watchId;
        watch.interval = interval;
        watches.put(watchId, watch);
        updateSensing();
    }

    boolean isAvailable() {
        return magneticSensor != null && accelerometer != null;
    }

    public interface CompassListener {

        void onHeading(String reqId, CompassManager.CompassData data);

        void onWatchHeading(String reqId, CompassManager.CompassData data);
    }

    public class CompassData {
        public float magneticHeading;
        public float trueHeading;
        public float headingAccuracy;
        public long timestamp;
    }

    private class WatchTask extends TimerTask {

        private String watchId;

        WatchTask(String watchId) {

            this.watchId = watchId;
        }

        @Override
        public void run() {
            // magneticHeading is -1 until the first reading after a start, so watches emit nothing
            // until then.
            if (currentData.magneticHeading >= 0) {
                listener.onWatchHeading(watchId, currentData);
            }
        }
    }

    public void stop() {
        stopSensors();
    }

    public void removeWatch(String watchId) {
        if (watchId == null || watches.containsKey(watchId) == false) {
            return;
        }

        // The entry is removed before its timer is cancelled, so a restart cannot reschedule it.
        WatchData watch = watches.remove(watchId);
        if (watch.timer != null) {
            watch.timer.cancel();
            watch.timer = null;
        }

        // May stop the sensors if this was the last watch and no request is pending.
        updateSensing();
    }

    public void refresh() {
        updateSensing();
    }
}
