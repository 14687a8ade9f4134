/*
 * Picks the notification strategy from the device's SDK level: O and up, M and up, Lollipop and
 * up, or else the base builder. Checks run from newest down, so the first match wins.
 */
package com.fenmero.app.notification;

import android.os.Build;

final class AppNotificationFactory {

    static AppNotification create() {

        final int deviceVersion = Build.VERSION.SDK_INT;
        if (deviceVersion >= Build.VERSION_CODES.O) {
            return new AppNotification26();

        } else if (deviceVersion >= Build.VERSION_CODES.M) {
            return new AppNotification23();

        } else if (deviceVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return new AppNotification21();

        } else {
            return new AppNotification19();
        }
    }
}
