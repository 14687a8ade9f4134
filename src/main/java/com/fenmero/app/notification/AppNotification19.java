/*
 * Builds a notification with NotificationCompat and posts it through NotificationManager.
 * showNotification asks createBuilder for a builder, the hook that subclasses override to add
 * channel or visibility settings, then fills in the intent, text, icons and time before posting.
 * It gives up without posting when the launcher icon id is not positive, the service is missing,
 * or the builder comes back null.
 */
package com.fenmero.app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

class AppNotification19 extends AppNotification {

    private final static String TAG = "Fenmero_" + AppNotification19.class.getSimpleName();

    @SuppressWarnings("deprecation")
    protected NotificationCompat.Builder createBuilder(Context context, String title) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (title != null)
            builder.setContentTitle(title);
        builder.setDefaults(Notification.DEFAULT_ALL);
        return builder;
    }

    @Override
    public void showNotification(Context context, PendingIntent pendingIntent, String title, String content,
                                 int statusBarIconId, int launcherIconId, long timestamp, int notiId) {

        // The launcher icon serves as the large icon and as the small-icon fallback, so without it
        // nothing is posted even when a status bar icon exists.
        if (launcherIconId <= 0) {
            return;
        }
        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notiManager == null) {
            return;
        }

        NotificationCompat.Builder builder = createBuilder(context, title);
        if (builder == null) {
            return;
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        if (content != null) {
            builder.setContentText(content);
        }

        // Build
        int pushSmallIcon = statusBarIconId;
        // Example: statusBarIconId 0 and launcherIconId 42 give a small icon of 42.
        if (pushSmallIcon <= 0) {
            // 상태바 아이콘이 없으면 런처 아이콘을 사용
            pushSmallIcon = launcherIconId;
        }

        Resources bdlRes = context.getResources();
        builder.setSmallIcon(pushSmallIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(bdlRes, launcherIconId));
        builder.setWhen(timestamp);
        builder.setAutoCancel(true);

        Notification result = builder.build();
        // Posting again with the same notiId replaces the notification already shown.
        notiManager.notify(notiId, result);
    }

}
