/*
 * Builds notifications on a notification channel, creating the channel before handing back a
 * builder tied to it; showNotification in the base class then fills in the rest and posts it.
 */
package com.fenmero.app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

class AppNotification26 extends AppNotification23 {

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationCompat.Builder createBuilder(Context context, String title) {

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A null return makes showNotification post nothing.
        if (manager == null) {
            return null;
        }

        // The channel needs a name, so a missing title falls back to the app label, which then
        // also shows as the content title.
        if (title == null) {
            title = context.getApplicationInfo()
                    .loadLabel(context.getPackageManager()).toString();
        }

        String channelId = "fenmero_notification_channel";// 알림 채널 ID

        // The channel name is the title of the current call, so the name passed here changes with
        // each title.
        NotificationChannel nc = new NotificationChannel(channelId, title,
                NotificationManager.IMPORTANCE_DEFAULT);
        nc.enableLights(true);
        nc.enableVibration(true);

        if (! NotificationChannel.DEFAULT_CHANNEL_ID.equals(nc.getId())) {
            manager.createNotificationChannel(nc);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, nc.getId());
        builder.setChannelId(nc.getId());
        // The title shows as on the earlier levels (AppNotification19).
        builder.setContentTitle(title);

        return builder;
    }
}
