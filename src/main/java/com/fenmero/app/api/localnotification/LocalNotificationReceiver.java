/*
 * Handles two broadcasts: boot completion and the alarm broadcasts that LocalNotificationUtil
 * sets. On boot it re-arms alarms from the stored entry list. On an alarm it reads the alertId,
 * body and uri extras, posts a notification that opens the app's launch activity, then re-arms
 * repeating entries and prunes the list. The stored list in preferences is the state it shares
 * with LocalNotification. Because body and uri travel as alarm extras, showing a notification
 * needs no storage lookup.
 */
package com.fenmero.app.api.localnotification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenmero.app.notification.BaseAppNotification;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FENMERO-API LocalNotification用Receiver
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "Fenmero_" + LocalNotificationReceiver.class.getSimpleName();

    /**
     * Runs after boot and re-arms the entries whose fireDate is still in the future, and every
     * repeating entry at its next slot.
     */
    private void rescheduleAll(Context context) {
        JSONArray notifications = LocalNotificationUtil.loadNotifications(context);
        int len = notifications.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = notifications.optJSONObject(i);
            final int alertId = item.optInt(LocalNotification.PARAM_ALERT_ID, 0);
            final String alertBody = item.optString(LocalNotification.PARAM_ALERT_BODY, "");
            final String uri = item.optString(LocalNotification.PARAM_URI, "");
            final long fireDate = item.optInt(LocalNotification.PARAM_FIRE_DATE, 0);
            final String repeatInterval = item.optString(LocalNotification.PARAM_REPEAT_INTERVAL, null);

            // Cancelling first drops the old PendingIntent, so the alarm set next carries this
            // entry's current extras.
            LocalNotificationUtil.cancelAlarm(context, alertId);
            // Stored times are seconds and alarms take milliseconds. One-shot entries whose time
            // has passed are not re-armed, but they stay in storage.
            long triggerAt = fireDate * 1000;
            if (repeatInterval != null && !repeatInterval.isEmpty()) {
                triggerAt = LocalNotificationUtil.nextTriggerTime(repeatInterval, fireDate) * 1000;
            }
            // For minute, hour, day and week with a non-negative fireDate, nextTriggerTime always
            // returns a time after now, so those entries pass this test. An unknown interval
            // returns 0 and is skipped.
            if (triggerAt  > System.currentTimeMillis()) {
                LocalNotificationUtil.scheduleAlarm(context, alertId, alertBody, uri, triggerAt);
            }
        }
    }

    /**
     * Any exception, for example from a missing launch intent, is caught, and no notification is
     * posted; the receiver itself keeps running.
     */
    private void showNotification(Context context, final int alertId, final String alertBody, final String uri) {
        try {
            Intent launch = context.getPackageManager().
                    getLaunchIntentForPackage(context.getPackageName());

            Intent it = new Intent();
            it.setComponent(launch.getComponent());
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // These extras tell the launched activity which alert and uri opened it.
            it.putExtra("start_param", "FromNotification");
            it.putExtra("url", uri);
            it.putExtra(LocalNotification.PARAM_ALERT_ID, alertId);

            // alertId を requestCode に使う
            int intentFlag = 0;
            // On API 31 and above a mutability flag is required. On every level FLAG_UPDATE_CURRENT
            // makes a reused requestCode take the new extras.
            if (Build.VERSION.SDK_INT >= 31) {
                intentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // Using alertId as the request code gives each alert its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extras when an alertId fires again.
            final PendingIntent launchIntent = PendingIntent.getActivity(
                    context, alertId, it, intentFlag);

            // アプリ名を取得
            CharSequence curCharSeq = context.getApplicationInfo().
                    loadLabel(context.getPackageManager());
            String appName = curCharSeq.toString();
            // 通知IDは alertId を使う
            int nId = alertId;

            // 通知を出す
            BaseAppNotification.getInstance().show(context, launchIntent, appName, alertBody,
                    System.currentTimeMillis(), nId);
        } catch (Exception e) {
        }
    }

    /**
     * Re-arms repeating entries and prunes storage. Every re-armed alarm gets the body and uri
     * stored for that entry.
     */
    private void rescheduleRepeating(Context context, final int reqAlertId, final String alertBody, final String uri) {
        JSONArray array = new JSONArray();
        JSONArray notifications = LocalNotificationUtil.loadNotifications(context);
        int len = notifications.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = notifications.optJSONObject(i);
            final int alertId = item.optInt(LocalNotification.PARAM_ALERT_ID, 0);
            final long fireDate = item.optInt(LocalNotification.PARAM_FIRE_DATE, 0);
            final String repeatInterval = item.optString(LocalNotification.PARAM_REPEAT_INTERVAL, null);
            final String itemBody = item.optString(LocalNotification.PARAM_ALERT_BODY, "");
            final String itemUri = item.optString(LocalNotification.PARAM_URI, "");
            boolean append = false;

            // An entry with an unknown interval gets 0 from nextTriggerTime, fails the triggerAt >
            // 0 test, and is not re-armed.
            if (repeatInterval != null && !repeatInterval.isEmpty()) {
                long triggerAt = LocalNotificationUtil.nextTriggerTime(repeatInterval, fireDate) * 1000;
                if (triggerAt > 0) {
                    LocalNotificationUtil.scheduleAlarm(context, alertId, itemBody, itemUri, triggerAt);
                    append = true;
                }
            }

            long fireDateBySecond = System.currentTimeMillis() / 1000;

            // An entry is kept if it was re-armed as repeating, or if it belongs to a different
            // alertId and its fireDate is still in the future. Example: a fired one-shot alertId 5
            // is dropped, while a one-shot alertId 7 due in 600 s is kept.
            if ((reqAlertId != alertId && fireDate > fireDateBySecond) || append) {
                array.put(item);
            }
        }
        LocalNotificationUtil.saveNotifications(context, array);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The boot branch returns early so a boot broadcast, which has no alert extras, never
        // posts a notification.
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            rescheduleAll(context);
            return;
        }

        // A missing extra gives alertId 0 and null for body and uri.
        final int alertId = intent.getIntExtra(LocalNotification.PARAM_ALERT_ID, 0);
        final String alertBody = intent.getStringExtra(LocalNotification.PARAM_ALERT_BODY);
        final String uri = intent.getStringExtra(LocalNotification.PARAM_URI);

        // The notification is posted before storage is pruned, so a failure while rescheduling
        // cannot suppress the alert that just fired.
        showNotification(context, alertId, alertBody, uri);
        rescheduleRepeating(context, alertId, alertBody, uri);
    }
}
