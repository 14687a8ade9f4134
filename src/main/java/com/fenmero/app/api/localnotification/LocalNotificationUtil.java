/*
 * Static helpers shared by LocalNotification and its receiver. They keep the entry list as one
 * JSON string in private SharedPreferences, build the broadcast PendingIntent keyed by alertId,
 * set and cancel RTC_WAKEUP alarms, and compute the next fire time of a repeating entry. Times are
 * in seconds in storage and in nextTriggerTime, and in milliseconds at AlarmManager, so callers
 * multiply by 1000.
 */
package com.fenmero.app.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class LocalNotificationUtil {
    private static final String LOG_TAG = "Fenmero_" + LocalNotificationUtil.class.getSimpleName();

    /**
     * リピート間隔と起動日時から、現在時刻以降で一番近い起動の日時（秒）を算出する。
     *
     * @param repeatInterval ・・・"minute"/"hour"/"day"/"week"/"month"
     * @param fireDate 　・・・通知の第一起動日（秒）
     * @return 次回起動日時（秒）
     */
    public static long nextTriggerTime(String repeatInterval, long fireDate) {
        long result;
        String interval = repeatInterval;

        long nowSeconds = System.currentTimeMillis() / 1000L;
        long nowFractionSec = 0;
        long interval_seconds = 0;
        long target_seconds = 0;

        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // interval; both callers check this. The fixed intervals keep fireDate's offset within the
        // interval and anchor it to now's interval boundary, counted from the epoch in UTC.
        // Example: "minute" with now 1000 has a boundary of 960, and fireDate 125 has an offset of
        // 5, giving 965; since 965 ≤ 1000 the result is 1025.
        switch (interval) {
            case "minute":
                interval_seconds = 60;
                nowFractionSec = nowSeconds % 60;
                target_seconds = nowSeconds - nowFractionSec + (fireDate % interval_seconds);
                if (target_seconds > nowSeconds) {
                    return target_seconds;
                }
                return target_seconds + interval_seconds;
            case "hour":
                interval_seconds = 60 * 60;
                nowFractionSec = nowSeconds % (60 * 60);
                target_seconds = nowSeconds - nowFractionSec + (fireDate % interval_seconds);
                if (target_seconds > nowSeconds) {
                    return target_seconds;
                }
                return target_seconds + interval_seconds;
            case "week":
                interval_seconds = 60 * 60 * 24 * 7;
                nowFractionSec = nowSeconds % (60 * 60 * 24 * 7);
                target_seconds = nowSeconds - nowFractionSec + (fireDate % interval_seconds);
                if (target_seconds > nowSeconds) {
                    return target_seconds;
                }
                return target_seconds + interval_seconds;
            case "day":
                interval_seconds = 60 * 60 * 24;
                nowFractionSec = nowSeconds % (60 * 60 * 24);
                target_seconds = nowSeconds - nowFractionSec + (fireDate % interval_seconds);
                if (target_seconds > nowSeconds) {
                    return target_seconds;
                }
                return target_seconds + interval_seconds;
            // "month" takes the day of month and time of day from fireDate in the default time
            // zone and applies them to the current month. Calendar is lenient by default, so day
            // 31 in a 30-day month rolls into the next month.
            case "month":
                Date startDate = new Date(fireDate * 1000);
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startDate);
                Date nowDate = new Date();
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTime(nowDate);
                nowCal.set(Calendar.DATE, startCal.get(Calendar.DATE));
                nowCal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
                nowCal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
                nowCal.set(Calendar.SECOND, startCal.get(Calendar.SECOND));

                result = nowCal.getTime().getTime()/1000;
                if (result > nowSeconds) {
                    return result;
                } else {
                    int month = nowCal.get(Calendar.MONTH);
                    int year = nowCal.get(Calendar.YEAR);
                    // Calendar months start at 0, so 11 is December, and the month wraps to
                    // January of the next year.
                    if (month >= 11) {
                        nowCal.set(Calendar.MONTH, 0);
                        nowCal.set(Calendar.YEAR, year+1);
                    } else {
                        nowCal.set(Calendar.MONTH, month+1);
                    }

                    result = nowCal.getTime().getTime()/1000;
                    return result;
                }
            default:
                // An unknown interval returns 0, which the receiver treats as nothing to re-arm.
                return 0;
        }
    }

    /**
     * Intent matching ignores extras, so a PendingIntent built with null extras in cancelAlarm
     * matches the one scheduled for the same alertId request code. With no FLAG_UPDATE_CURRENT, an
     * existing PendingIntent keeps its old extras, which is why callers cancel before scheduling.
     */
    private static PendingIntent buildPendingIntent(Context context, final int alertId, final String alertBody, final String uri) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(LocalNotification.PARAM_ALERT_ID, alertId);
        intent.putExtra(LocalNotification.PARAM_ALERT_BODY, alertBody);
        intent.putExtra(LocalNotification.PARAM_URI, uri);

        int intentFlag = 0;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            intentFlag |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alertId, intent, intentFlag);

        return pendingIntent;
    }

    private static String readPrefs(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
        // A missing key reads as "[]", an empty list.
        String value = sp.getString(key, "[]");
        return value;
    }

    /**
     * Never returns null: an empty or unparsable stored string yields a new empty array.
     */
    public static JSONArray loadNotifications(Context context) {
        String value = readPrefs(context,"local_notification");
        JSONArray array = null;
        if (value != null && !value.isEmpty()) {
            try {
                array = new JSONArray(value);
            } catch (Exception ex) {}
        }
        return array != null ? array : new JSONArray();
    }

    public static void cancelAlarm(Context context, int reqAlertId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildPendingIntent(context, reqAlertId, null, null);
        am.cancel(pi);
        // Cancelling the PendingIntent as well ensures the next getBroadcast for this alertId
        // creates a fresh one with new extras.
        pi.cancel();
    }

    public static void scheduleAlarm(Context context, final int alertId, final String alertBody, final String uri, long triggerAt) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildPendingIntent(context, alertId, alertBody, uri);
        // set() uses wall-clock time and wakes the device. On newer platform levels delivery may
        // be inexact.
        am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    }

    public static void saveNotifications(Context context, JSONArray array) {
        String value = "[]";
        // Null or empty input is stored as "[]" rather than removing the key.
        if (array != null && array.length() > 0) {
            value = array.toString();
        }
        writePrefs(context, "local_notification", value);
    }

    private static boolean writePrefs(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit() writes synchronously and returns whether it succeeded; the callers here ignore
        // the result.
        return editor.commit();
    }
}
