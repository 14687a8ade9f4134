package com.fenmero.app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import androidx.core.app.h;

class AppNotification19 extends AppNotification {

    private final static String TAG = "Fenmero_" + AppNotification19.class.getSimpleName();

    @SuppressWarnings("deprecation")
    protected h.b_2 createBuilder(Context context, String title) {
        h.b_2 builder = new h.b_2(context);
        if (title != null)
            builder.c(title);
        builder.a(Notification.DEFAULT_ALL);
        return builder;
    }

    @Override
    public void showNotification(Context context, PendingIntent pendingIntent, String title, String content,
                                 int statusBarIconId, int launcherIconId, long timestamp, int notiId) {

        // Without a launcher icon there is no small-icon fallback or large icon, so nothing is
        // posted.
        if (launcherIconId <= 0) {
            return;
        }
        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notiManager == null) {
            return;
        }

        // Subclasses may return null here, for example when no notification service exists; then
        // nothing is shown.
        h.b_2 builder = createBuilder(context, title);
        if (builder == null) {
            return;
        }

        if (pendingIntent != null) {
            builder.a(pendingIntent);
        }

        if (content != null) {
            builder.b(content);
        }

        // Build
        int pushSmallIcon = statusBarIconId;
        // When there is no status bar icon, the launcher icon is used instead.
        if (pushSmallIcon <= 0) {
            // 상태바 아이콘이 없으면 런처 아이콘을 사용
            pushSmallIcon = launcherIconId;
        }

        Resources bdlRes = context.getResources();
        builder.c(pushSmallIcon);
        builder.a(BitmapFactory.decodeResource(bdlRes, launcherIconId));
        builder.a(timestamp);
        // Passing true here is the last builder step before build, after icon, large icon and
        // timestamp are set.
        builder.a(true);

        Notification result = builder.a();
        // Posting again with the same notiId replaces the earlier notification instead of adding
        // one.
        notiManager.notify(notiId, result);
    }

}
