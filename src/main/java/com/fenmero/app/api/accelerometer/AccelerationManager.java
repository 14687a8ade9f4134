/*
 * Turns accelerometer readings into one-shot replies for queued request ids and periodic watch
 * callbacks, both delivered to an AccelerationListener. The sensor stays registered only while a
 * pending request or a watch exists. Each sensor event overwrites one shared AccelerationData,
 * answers and clears every pending id, then rechecks whether to keep listening. Each running watch
 * has a Timer that sends that shared reading at its own period. stop cancels the sensor and the
 * timers but keeps the watch entries, so resume recreates them.
 */
package com.fenmero.app.api.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AccelerationManager {

    private static final String TAG = "Fenmero_" + AccelerationManager.class.getSimpleName();

    public class AccelerationData {
        public float x;
        public float y;
        public float z;
        public long timestamp;
    }

    private class WatchData {
        String id;
        long frequency;
        Timer timer;
    }

    public interface AccelerationListener {
        void onWatchAcceleration(String id, AccelerationData data);
        void onSingleAcceleration(String id, AccelerationData data);
    }
    private SensorEventListener sensorListener;
    private AccelerationData data;
    private SensorManager sensorManager;
    private HashSet<String> singleRequestIds;
    private HashMap<String, WatchData> watches;
    /**
     * Tracks whether sensorListener is currently registered, so repeated start or stop calls do
     * not register or unregister it twice.
     */
    private boolean listening;
    private AccelerationListener listener;

    public AccelerationManager(Context context, AccelerationListener listener) {
        data = new AccelerationData();
        singleRequestIds = new HashSet<>();
        watches = new HashMap<>();
        listening = false;
        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                updateData(event);
                notifySingleRequests();
                // After the pending ids are answered, this stops the sensor if no watches remain.
                updateSensor();
            }

            private void updateData(SensorEvent event) {
                // Readings become multiples of g with the sign flipped. For example, a raw 9.80665
                // on z becomes -1.0.
                data.x = event.values[0] / -SensorManager.GRAVITY_EARTH;
                data.y = event.values[1] / -SensorManager.GRAVITY_EARTH;
                data.z = event.values[2] / -SensorManager.GRAVITY_EARTH;
                // The time is wall-clock milliseconds rather than the event's own timestamp. A
                // nonzero value also tells WatchTask that a real reading exists.
                data.timestamp = System.currentTimeMillis();
            }
        };
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    private void notifySingleRequests() {
        for (String callbackId : singleRequestIds) {
            listener.onSingleAcceleration(callbackId, data);
        }

        // All ids get the same reading, so the set is emptied in one step after the loop.
        singleRequestIds.clear();
    }

    private void startSensor() {
        try {
            if (!listening) {
                listening = true;

                // Zeroing the timestamp makes watch timers skip their ticks until the first fresh
                // reading arrives after a restart.
                data.x = 0;
                data.y = 0;
                data.z = 0;
                data.timestamp = 0;

                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }

            for (Map.Entry<String, WatchData> entry : watches.entrySet()) {
                WatchData watchData = entry.getValue();

                // Only watches without a timer are scheduled. This covers new watches added while
                // listening and watches whose timers stop cleared, and it prevents double
                // scheduling.
                if (watchData.timer == null) {
                    watchData.timer = new Timer();
                    // The delay and the period both equal frequency in milliseconds. For example,
                    // 1000 fires first after one second and then every second.
                    watchData.timer.schedule(new WatchTask(watchData.id), watchData.frequency, watchData.frequency);
                }
            }
        } catch (Exception e) {}
    }

    private void stopSensor() {
        try {
            if (listening) {
                listening = false;
                sensorManager.unregisterListener(sensorListener);
            }

            for (Map.Entry<String, WatchData> entry : watches.entrySet()) {
                WatchData watchData = entry.getValue();

                if (watchData.timer != null) {
                    watchData.timer.cancel();
                    watchData.timer = null;
                }

            }
        } catch (Exception e) {}
    }

    private void updateSensor() {
        if (singleRequestIds.isEmpty() && watches.isEmpty()) {
            stopSensor();
        } else {
            startSensor();
        }
    }

    public void stop() {
        stopSensor();
    }

    /**
     * A duplicate of an id that is still pending is ignored. Each id is answered by the next
     * sensor event.
     */
    public void requestOnce(String id) {
        if (!singleRequestIds.contains(id)) {
            singleRequestIds.add(id);
            updateSensor();
        }
    }

    private class WatchTask extends TimerTask {

        private String watchId;

        WatchTask(String id) {
            watchId = id;
        }

        @Override
        public void run() {
            if (data.timestamp > 0) {
                listener.onWatchAcceleration(watchId, data);
            }
        }
    }

    public void watch(String id, long frequency) {
        // A null id or a non-positive period is rejected without effect.
        if (id == null || frequency <= 0) {
            return;
        }

        // Re-watching an existing id keeps its original frequency.
        if (!watches.containsKey(id)) {
            WatchData watch = new WatchData();
            watch.id = id;
            watch.frequency = frequency;
            watches.put(id, watch);

            updateSensor();
        }
    }

    public void resume() {
        updateSensor();
    }

    public void clearWatch(String id) {
        // An unknown id is a no-op. Otherwise the watch's timer is cancelled, and updateSensor may
        // unregister the sensor once nothing is left.
        if (id == null || !watches.containsKey(id)) {
            return;
        }

        WatchData watchData = watches.remove(id);

        Timer timer = watchData.timer;

        if (timer != null) {
            timer.cancel();
            watchData.timer = null;
        }

        updateSensor();
    }
}
