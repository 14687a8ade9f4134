/*
 * Exposes the schedule, cancel and allCancel calls, which keep a JSON list of alert entries in
 * preferences through LocalNotificationUtil and set or clear one AlarmManager alarm per alertId.
 * schedule removes any stored entry with the same alertId, appends the new entry and saves the
 * list, then cancels and re-arms the alarm, so within these calls each alertId has at most one
 * stored entry and one pending alarm. cancel and allCancel clear both the alarms and the stored
 * entries. Each call ends with reply(id), except a whitelist rejection, which sends
 * WHITELIST_BLOCKED instead.
 */
package com.fenmero.app.api.localnotification;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FENMERO-API Local Notification API.
 */
public class LocalNotification extends ApiBase{
    private static final String LOG_TAG = "Fenmero_" + LocalNotification.class.getSimpleName();

    /**
     * These keys serve as the JSON field names of stored entries and as the intent extra names
     * that LocalNotificationUtil and the receiver read.
     */
    public static final String PARAM_ALERT_ID = "alertId";
    public static final String PARAM_ALERT_BODY = "alertBody";
    public static final String PARAM_URI = "uri";
    public static final String PARAM_FIRE_DATE = "fireDate";
    public static final String PARAM_REPEAT_INTERVAL = "repeatInterval";


    public LocalNotification(Context context) {
        super(context);

        registerMethod("schedule", (id, args) -> schedule(id, args));
        registerMethod("cancel", (id, args) -> cancel(id, args));
        registerMethod("allCancel", (id, args) -> cancelAll(id, args));
    }

    /**
     * Rebuilds the stored list without the entries whose alertId matches. An entry with no alertId
     * counts as 0, so removeAlert(context, 0) also drops such entries. Alarms are left alone;
     * callers cancel them separately.
     */
    private void removeAlert(Context context, int alertId)
    {
        JSONArray array = new JSONArray();
        JSONArray notifications = LocalNotificationUtil.loadNotifications(context);
        int len = notifications.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = notifications.optJSONObject(i);
            if(alertId != item.optInt(PARAM_ALERT_ID, 0)) {
                array.put(item);
            }
        }
        LocalNotificationUtil.saveNotifications(context, array);
    }

    private boolean cancelAll(String id, JSONObject args){
        JSONArray notifications = LocalNotificationUtil.loadNotifications(context);
        int len = notifications.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = notifications.optJSONObject(i);
            int alertId = item.optInt(PARAM_ALERT_ID, 0);

            LocalNotificationUtil.cancelAlarm(context, alertId);
        }

        // A null array makes saveNotifications write "[]", which empties the list after every
        // stored alarm has been cancelled.
        LocalNotificationUtil.saveNotifications(context, null);
        reply(id);
        return true;
    }

    private boolean cancel(String id, JSONObject args){
        // A missing alertId becomes 0, which cancels and removes whatever is stored under 0.
        int alertId = args.optInt(PARAM_ALERT_ID, 0);

        LocalNotificationUtil.cancelAlarm(context, alertId);
        removeAlert(context, alertId);

        reply(id);
        return true;
    }

    private boolean schedule(String id, JSONObject args){

        final int alertId = args.optInt(PARAM_ALERT_ID, 0);
        final String alertBody = args.optString(PARAM_ALERT_BODY, "");
        final String uri = args.optString(PARAM_URI, null);
        final String repeatInterval = args.optString(PARAM_REPEAT_INTERVAL, null);
        // fireDate is in epoch seconds and is clamped to at least 1, so a missing, zero or
        // negative value becomes 1. Example: 1700000000 gives triggerAt 1700000000000 ms below.
        final long fireDate = Math.max(args.optInt(PARAM_FIRE_DATE, 1), 1);

        if (!isWhitelisted(uri, "fenmero.localnotification.schedule")) {
            sendEvent(id, "WHITELIST_BLOCKED");
            return true;
        }

        // Removing before appending means rescheduling an existing alertId replaces its entry
        // rather than adding a duplicate.
        removeAlert(context, alertId);

        // Register alert
        JSONObject aps = new JSONObject();
        JSONArray notifications = LocalNotificationUtil.loadNotifications(context);
        try {
            aps.put(PARAM_ALERT_ID, alertId);
            aps.put(PARAM_ALERT_BODY, alertBody);
            aps.put(PARAM_URI, uri);
            aps.put(PARAM_FIRE_DATE, fireDate);
            aps.put(PARAM_REPEAT_INTERVAL, repeatInterval);
        } catch (JSONException ex) {}
        notifications.put(aps);

        LocalNotificationUtil.saveNotifications(context, notifications);

        // Setup Alarm
        LocalNotificationUtil.cancelAlarm(context, alertId);

        // Consider about repeatInterval.
        long triggerAt;
        // With a repeat interval, the alarm goes to the next slot after now rather than to
        // fireDate itself. Example: "minute" with fireDate 125 and now 1000 gives 1025 s, which is
        // 1025000 ms.
        if (repeatInterval != null && repeatInterval.length() > 0) {
            triggerAt = LocalNotificationUtil.nextTriggerTime(repeatInterval, fireDate) * 1000;
        } else {
            triggerAt = fireDate * 1000;
        }

        LocalNotificationUtil.scheduleAlarm(context, alertId, alertBody, uri, triggerAt);

        reply(id);

        return true;
    }
}
