/*
 * Bridges web commands to CompassManager for one-off headings and repeating heading watches.
 * getCurrentHeading gets no immediate reply: its command id is queued, and the answer arrives
 * later through onHeading as an event keyed by that id. Watch updates go out through
 * onWatchHeading as 'onWatchHeading' emits that carry the watch id. Each command first checks that
 * both sensors exist and calls notifyWeb otherwise; showing the view resumes sensing and hiding it
 * stops sensing.
 */
package com.fenmero.app.api.compass;

import android.Manifest;
import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * コンパスAPIクラス
 * <br>
 * 端末のセンサーを利用することで現在の方向を検知
 */
public class Compass extends ApiBase implements CompassManager.CompassListener {

    private CompassManager compassManager;

    public Compass(Context context) {
        super(context);

        registerMethod("getCurrentHeading", (command, json) -> getCurrentHeading(command, json));
        registerMethod("watchHeading", (command, json) -> watchHeading(command, json));
        registerMethod("clearWatch", (command, json) -> clearWatch(command, json));

        compassManager = new CompassManager(context, this);
    }

    private boolean clearWatch(String command, JSONObject json) {
        if (!compassManager.isAvailable()) {
            notifyWeb(command);
            return true;
        }

        // optString gives an empty string when 'watchId' is missing, so an empty id is passed on
        // as is.
        String watchId = json.optString("watchId");

        compassManager.removeWatch(watchId);
        reply(command);

        return true;
    }

    private boolean getCurrentHeading(String command, JSONObject json) {
        if (!compassManager.isAvailable()) {
            notifyWeb(command);
            return true;
        }

        // No reply here; the result is sent from onHeading once the sensors produce a reading.
        compassManager.requestHeading(command);

        return true;
    }

    private boolean watchHeading(String command, JSONObject json) {
        if (!compassManager.isAvailable()) {
            notifyWeb(command);
            return true;
        }

        String watchId = json.optString("watchId");
        final long DEFAULT_FREQUENCY = 1000L;
        // A missing or non-positive frequency falls back to 1000 ms, so frequency 0 or -5 becomes
        // 1000.
        long frequency = json.optLong("frequency", DEFAULT_FREQUENCY);
        if (frequency <= 0) {
            frequency = DEFAULT_FREQUENCY;
        }

        compassManager.addWatch(watchId, frequency);
        // The reply is sent even if addWatch silently ignores the request, for example for an id
        // that is already watched.
        reply(command);

        return true;
    }

    @Override
    public void onHeading(String reqId, CompassManager.CompassData data) {
        // Reuses the keys of the watch payload minus 'id', so both result shapes share field
        // names.
        HashMap<String, Object> result = new HashMap<>();
        result.put("magneticHeading", data.magneticHeading);
        result.put("trueHeading", data.trueHeading);
        result.put("headingAccuracy", data.headingAccuracy);
        result.put("timestamp", data.timestamp);
        sendEventWithResult(reqId, result);
    }

    @Override
    public void onWatchHeading(String watchId, CompassManager.CompassData data) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", watchId);
        result.put("magneticHeading", data.magneticHeading);
        result.put("trueHeading", data.trueHeading);
        result.put("headingAccuracy", data.headingAccuracy);
        result.put("timestamp", data.timestamp);
        emit("onWatchHeading", result);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // refresh restarts the sensors and timers only if a request or watch is still outstanding.
        compassManager.refresh();
    }

    @Override
    protected void onHide() {
        super.onHide();
        // stop unregisters the sensors and cancels the watch timers but keeps the watch entries,
        // so onShow can restart them.
        compassManager.stop();
    }

    @Override
    protected String[] getDefaultArgNames() {
        // Fine and coarse location permissions, matching the location updates CompassManager
        // requests to correct trueHeading.
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
