/*
 * Declares the one operation every notification strategy implements: posting a notification built
 * from text, icon ids, time and id.
 */
package com.fenmero.app.notification;

import android.app.PendingIntent;
import android.content.Context;

abstract class AppNotification {

    abstract void showNotification(Context context, PendingIntent pendingIntent, String title, String content,
                                   int statusBarIconId, int launcherIconId, long timestamp, int notiId);
}
