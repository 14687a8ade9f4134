package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** J42: local notifications scheduled by the page, fired by the device's alarms and restored after a boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class LocalNotificationTest {

    private Page page;
    private AlarmManager alarms;
    /**
     * Whole seconds, read once per test instance; e.g. fireDate now+3600 is expected as trigger
     * time (now+3600)*1000 ms.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void startWithAScheduleWhitelist() throws Exception {
        Files.write(new File(AppHost.extractedWebDir(), "whitelist.xml").toPath(), ("<fenmero-whitelist><allowed>*</allowed>"
                + "<rules scope=\"api\" api=\"fenmero.localnotification.schedule\"><allowed>https://open.example/*</allowed></rules>"
                + "</fenmero-whitelist>").getBytes(StandardCharsets.UTF_8));
        final Activity main = AppHost.startLoaded(AppHost.launchIntent()).get();
        page = new Page(main);
        // Taken from the started activity so the alarms can be read back through the Robolectric
        // shadow.
        alarms = main.getSystemService(AlarmManager.class);
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private JSONObject call(String method, JSONObject args) throws Exception {
        // Every call here goes to the fenmero.localnotification API, and the settled result holds
        // either outcome or error.
        return Page.settled(page.exec("fenmero.localnotification", method, args, "notifications"));
    }

    private JSONObject schedule(int id, String body, String uri, long fireDate, String repeat) throws Exception {
        return call("schedule", new JSONObject().put("alertId", id).put("alertBody", body).put("uri", uri)
                .put("fireDate", fireDate).put("repeatInterval", repeat));
    }

    /**
     * Matches by the PendingIntent's request code, which these tests use as the alert id; returns
     * null when no alarm carries it.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int alertId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == alertId) {
                return alarm;
            }
        }
        return null;
    }

    /** The device restarts: its alarms are gone and the boot broadcast reaches the app. */
    private void reboot() {
        // Cancelling every alarm matches a restart, so any alarm present after the broadcast was
        // armed again by the app.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        AppHost.application().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper, which must be idled before the alarms are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification fire(int alertId) {
        final NotificationManager manager = AppHost.application().getSystemService(NotificationManager.class);
        // Clears earlier notifications so that the single one left is the one this alarm posted.
        manager.cancelAll();
        shadowOf(alarms).fireAlarm(alarm(alertId));
        shadowOf(Looper.getMainLooper()).idle();
        final List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void theAlarmShowsTheNotificationOnTheAppsChannelAndItsTapOpensTheAppOnItsUrl() throws Exception {
        // other.example is outside the schedule rules, so the call is refused and no alarm is set.
        assertEquals("WHITELIST_BLOCKED", schedule(7, "Sale", "https://other.example/", now + 3600, null).getString("error"));
        assertNull(alarm(7));
        assertEquals("nativeResolve", schedule(7, "Sale today", "https://open.example/sale", now + 3600, null).getString("outcome"));
        // RTC_WAKEUP uses wall-clock time, which is why the trigger time compares with epoch
        // milliseconds.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(7).type);
        assertEquals((now + 3600) * 1000, alarm(7).triggerAtTime);

        final Notification notification = fire(7);
        assertEquals("fenmero_notification_channel", notification.getChannelId());
        assertEquals("Sale today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AppHost.application().getString(com.fenmero.app.R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(AppHost.application().getResources().getIdentifier("ic_status_bar", "mipmap", AppHost.application().getPackageName()),
                notification.getSmallIcon().getResId());
        // A tap is played by starting the intent saved in the notification's PendingIntent.
        final Activity opened = AppHost.startLoaded(shadowOf(notification.contentIntent).getSavedIntent()).get();
        assertEquals("https://open.example/sale", AppHost.loadedUrl(opened));

        // The same alert scheduled again with another URL opens that one.
        schedule(7, "Sale tomorrow", "https://open.example/sale2", now + 7200, null);
        // fire looks up the alarm for id 7 again, and the tap now carries sale2.
        final Intent tap = shadowOf(fire(7).contentIntent).getSavedIntent();
        assertEquals("https://open.example/sale2", AppHost.loadedUrl(AppHost.startLoaded(tap).get()));
    }

    @Test
    public void aRepeatingNotificationIsArmedAtTheNextSlotOfItsIntervalAfterNow() throws Exception {
        final String[] intervals = {"minute", "hour", "day", "week"};
        final long[] seconds = {60, 3600, 86400, 7 * 86400};
        for (int i = 0; i < intervals.length; i++) {
            // The start lies five intervals plus 30 seconds in the past; for hour that is
            // now-18000+30, and five hourly steps reach now+30, the first slot after now.
            schedule(i + 1, "tick", null, now - 5 * seconds[i] + 30, intervals[i]);
            assertEquals(intervals[i], (now + 30) * 1000, alarm(i + 1).triggerAtTime);
        }
        // Months differ in length, so the month case starts one calendar year plus 30 seconds
        // back, and twelve monthly steps reach now+30.
        final Calendar lastYear = Calendar.getInstance();
        lastYear.setTimeInMillis(now * 1000);
        lastYear.add(Calendar.YEAR, -1);
        lastYear.add(Calendar.SECOND, 30);
        schedule(5, "tick", null, lastYear.getTimeInMillis() / 1000, "month");
        assertEquals((now + 30) * 1000, alarm(5).triggerAtTime);
    }

    @Test
    public void twoNotificationsFiringInTheSameSecondAreBothShown() throws Exception {
        // Both alerts share the same fireDate, yet each must produce its own notification.
        schedule(1, "one", null, now + 60, null);
        schedule(2, "two", null, now + 60, null);
        final NotificationManager manager = AppHost.application().getSystemService(NotificationManager.class);
        shadowOf(alarms).fireAlarm(alarm(1));
        shadowOf(alarms).fireAlarm(alarm(2));
        shadowOf(Looper.getMainLooper()).idle();

        final Set<String> texts = new TreeSet<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // TreeSet sorts the texts so the check does not depend on posting order; a lost
        // notification would leave one entry.
        assertEquals("[one, two]", texts.toString());
    }

    @Test
    public void cancelAndAllCancelAnswerAndABootRestoresWhatIsStillScheduled() throws Exception {
        schedule(1, "one", null, now + 3600, null);
        schedule(2, "two", null, now + 7200, null);
        // A daily alert that started three days ago plus 30 seconds, so its next slot is now+30,
        // before and after the reboot.
        schedule(3, "daily", null, now - 3 * 86400 + 30, "day");
        schedule(4, "past", null, now + 60, null);
        // Alert 4 is a one-shot that has now fired, so the reboot must not bring it back.
        fire(4);
        assertEquals("nativeResolve", call("cancel", new JSONObject().put("alertId", 2)).getString("outcome"));
        assertNull(alarm(2));

        reboot();
        assertEquals((now + 3600) * 1000, alarm(1).triggerAtTime);
        // After the reboot, the daily alert is armed at its next slot, while the cancelled alert 2
        // and the fired alert 4 stay absent.
        assertEquals((now + 30) * 1000, alarm(3).triggerAtTime);
        assertNull(alarm(2));
        assertNull(alarm(4));

        // allCancel leaves nothing scheduled, and a second reboot restores nothing either.
        assertEquals("nativeResolve", call("allCancel", new JSONObject()).getString("outcome"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        reboot();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
