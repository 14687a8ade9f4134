/*
 * Extends the base builder with public lock-screen visibility, a vibration pattern and a null
 * full-screen intent; a null builder from the parent is passed on as null.
 */
package com.fenmero.app.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

class AppNotification21 extends AppNotification19 {

    @Override
    protected NotificationCompat.Builder createBuilder(Context context, String title) {
        NotificationCompat.Builder builder = super.createBuilder(context, title);
        if (builder == null) {
            return null;
        }
        long[] pattern = {0};
        builder.setVibrate(pattern);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        builder.setFullScreenIntent(null, false);

        return builder;
    }

}
