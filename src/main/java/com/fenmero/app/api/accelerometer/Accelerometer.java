/*
 * Exposes accelerometer and shake detection as named methods registered with ApiBase. It forwards
 * these calls to an AccelerationManager and a ShakeManager and turns their callbacks into emitted
 * events or results. getCurrentAcceleration answers later through sendEventWithResult, using its
 * callback id as the request id. The watch and shake methods reply at once and later emit
 * onWatchAccelerometer or onWatchShake. onHide pauses both managers and onShow resumes them, so
 * watches and the shake setting survive hiding.
 */
package com.fenmero.app.api.accelerometer;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class Accelerometer extends ApiBase implements AccelerationManager.AccelerationListener, ShakeManager.ShakeListener {

    private static final String TAG = "Fenmero_" + Accelerometer.class.getSimpleName();

    private AccelerationManager accelerationManager;
    private ShakeManager shakeManager;

    public Accelerometer(Context context) {
        super(context);

        registerMethod("getCurrentAcceleration", this::getCurrentAcceleration);
        registerMethod("watchAcceleration", this::watchAcceleration);
        registerMethod("clearWatch", this::clearWatch);
        registerMethod("watchShake", this::watchShake);
        registerMethod("clearWatchShake", this::clearWatchShake);

        accelerationManager = new AccelerationManager(context, this);
        shakeManager = new ShakeManager(context, this);
    }

    private boolean clearWatch(String callbackId, JSONObject args) {
        // optString never returns null, so the null check in AccelerationManager does not trip
        // here.
        String watchId = args.optString("watchId");
        accelerationManager.clearWatch(watchId);
        reply(callbackId);
        return true;
    }

    private boolean clearWatchShake(String callbackId, JSONObject args) {
        shakeManager.disable();
        reply(callbackId);
        return true;
    }

    private boolean getCurrentAcceleration(String callbackId, JSONObject args) {
        // No reply is sent here. The result arrives in onSingleAcceleration when the next reading
        // comes, and a duplicate pending callback id is dropped.
        accelerationManager.requestOnce(callbackId);
        return true;
    }

    private boolean watchAcceleration(String callbackId, JSONObject args) {
        String watchId = args.optString("watchId");
        // A missing, zero or negative frequency becomes 1000 ms. For example, -5 is replaced by
        // 1000, so the manager's own check never rejects a value from this path.
        long frequency = args.optLong("frequency", 1000);
        if (frequency <= 0) frequency = 1000;
        accelerationManager.watch(watchId, frequency);
        reply(callbackId);
        return true;
    }

    private boolean watchShake(String callbackId, JSONObject args) {
        shakeManager.enable();
        reply(callbackId);
        return true;
    }

    @Override
    public void onShake() {
        // The shake event carries no payload.
        emit("onWatchShake");
    }

    @Override
    public void onWatchAcceleration(String watchId, AccelerationManager.AccelerationData data) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", watchId);
        map.put("x", data.x);
        map.put("y", data.y);
        map.put("z", data.z);
        map.put("timestamp", data.timestamp);

        emit("onWatchAccelerometer", map);
    }

    @Override
    public void onSingleAcceleration(String callbackId, AccelerationManager.AccelerationData data) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("x", data.x);
        map.put("y", data.y);
        map.put("z", data.z);
        map.put("timestamp", data.timestamp);

        sendEventWithResult(callbackId, map);
    }

    @Override
    protected void onShow() {
        super.onShow();

        accelerationManager.resume();
        shakeManager.resume();
    }

    @Override
    protected void onHide() {
        super.onHide();

        accelerationManager.stop();
        shakeManager.pause();
    }
}
