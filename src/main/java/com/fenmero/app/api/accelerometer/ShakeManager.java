/*
 * Detects shakes from the accelerometer and reports each one to a ShakeListener. Each reading
 * passes through a low-pass filter that estimates gravity, and the absolute values of the
 * remainder are summed. A sum above 22 counts as a shake unless one was reported within the last
 * 300 ms. enable and disable record whether detection is wanted and start or stop the sensor,
 * while pause and resume only toggle the sensor and do nothing while disabled.
 */
package com.fenmero.app.api.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeManager {

    private static final String TAG = "Fenmero_" + ShakeManager.class.getSimpleName();

    public interface ShakeListener {
        void onShake();
    }

    private class ShakeData {
        float[] gravity = {0, 0, 0};
        float[] linearAcceleration = {0, 0, 0};
        float magnitude = 0;
        long lastShakeTime;

        void update(SensorEvent event) {
            // The old estimate is weighted 0.9 and the new sample 0.1. Gravity starts at zero: a
            // steady 9.8 on z gives a gravity z of 0.98 after the first event and a linear z of
            // 8.82. That sum is below 22, so start-up does not fire a false shake.
            final float alpha = 0.9f;

            gravity[0] = alpha * gravity[0] + 0.1f * event.values[0];
            gravity[1] = alpha * gravity[1] + 0.1f * event.values[1];
            gravity[2] = alpha * gravity[2] + 0.1f * event.values[2];

            linearAcceleration[0] = event.values[0] - gravity[0];
            linearAcceleration[1] = event.values[1] - gravity[1];
            linearAcceleration[2] = event.values[2] - gravity[2];

            // The sum adds the absolute values of the three components. For example, a linear
            // acceleration of (10, -8, 5) gives 23, which exceeds 22.
            magnitude = Math.abs(linearAcceleration[0]) +
                    Math.abs(linearAcceleration[1]) +
                    Math.abs(linearAcceleration[2]);
        }
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long currentTime = System.currentTimeMillis();
            data.update(event);

            if (data.magnitude > 22) {
                // lastShakeTime moves only when a shake fires. With shakes at 1000 and 1200 ms,
                // the second is ignored, and one at 1350 still fires because 350 exceeds 300.
                if (currentTime - data.lastShakeTime > 300) {
                    data.lastShakeTime = currentTime;
                    listener.onShake();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private SensorManager sensorManager;
    private ShakeListener listener;
    private ShakeData data;
    private boolean listening;
    /**
     * Defaults to false and records the requested state separately from listening. This is why
     * pause followed by resume restores the sensor only if detection was enabled.
     */
    private boolean enabled;

    public ShakeManager(Context context, ShakeListener listener) {
        data = new ShakeData();
        this.listening = false;
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    private void startSensor() {
        try {
            if (!listening) {
                // SENSOR_DELAY_GAME delivers events faster than the UI rate used for plain
                // acceleration, which gives the filter more samples per shake.
                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                // The flag is set only after registration returns, so a registration that throws
                // leaves it false and a later start can retry.
                listening = true;
            }
        } catch (Exception e) {}
    }

    private void stopSensor() {
        try {
            if (listening) {
                sensorManager.unregisterListener(sensorListener);
                listening = false;
            }
        } catch (Exception e) {}
    }

    public void pause() {
        if (enabled) {
            stopSensor();
        }
    }

    public void resume() {
        if (enabled) {
            startSensor();
        }
    }

    public void enable() {
        if (!enabled) {
            enabled = true;
            startSensor();
        }
    }

    public void disable() {
        if (enabled) {
            enabled = false;
            stopSensor();
        }
    }
}
