/*
 * Singleton entry point: show posts a notification through a version-specific strategy chosen once
 * at construction, taking the icon ids from the application, and handleIntent turns a notification
 * action intent into a local broadcast carrying the same extras bundle.
 */
package com.fenmero.app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.IFenmeroApplication;

public final class BaseAppNotification {

    public static final String INTENT_EXTRA_BUNDLE_NOTIFICATION_EXTRAS = "NOTIFICATION_EXTRAS";
    public static final String INTENT_ACTION_OPEN_NOTIFICATION = "ACTION_OPEN_NOTIFICATION";
    public static final String GCM_BUNDLE_KEY_MESSAGE = "message";
    public static final String GCM_BUNDLE_KEY_URI = "uri";

    private final static String TAG = "Fenmero_" + BaseAppNotification.class
            .getSimpleName();

    /**
     * Chosen by AppNotificationFactory from the SDK level once, when the singleton is created.
     */
    private final AppNotification delegate;

    private BaseAppNotification() {
        this.delegate = AppNotificationFactory.create();
    }

    public static BaseAppNotification getInstance() {
        return BaseAppNotification.InstanceHolder.INSTANCE;
    }

    /**
     * Synchronized, so concurrent callers post one at a time through the shared delegate.
     */
    public synchronized void show(Context context,
                                  PendingIntent pendingIntent,
                                  String title,
                                  String content,
                                  long timestamp,
                                  int notiId) {
        // The application context must implement IFenmeroApplication, or this cast throws
        // ClassCastException.
        IFenmeroApplication application = (IFenmeroApplication) context.getApplicationContext();

        // A non-positive launcher icon id from the application makes the delegate post nothing.
        this.delegate.showNotification(context, pendingIntent, title, content,
                application.getStatusBarIconId(),
                application.getLauncherIconId(),
                timestamp, notiId);
    }

    public void handleIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Any other action, including null, is ignored.
        if (! "com.fenmero.app.action.NOTIFICATION".equals(action)) {
            return;
        }

        Bundle bundle = intent.getBundleExtra(INTENT_EXTRA_BUNDLE_NOTIFICATION_EXTRAS);
        if (bundle == null) {
            return;
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager
                .getInstance(context);

        // Receivers registered with LocalBroadcastManager for ACTION_OPEN_NOTIFICATION get the
        // original bundle under the same extra key; an intent without that bundle sends nothing.
        Intent _intent = new Intent(INTENT_ACTION_OPEN_NOTIFICATION);
        _intent.putExtra(INTENT_EXTRA_BUNDLE_NOTIFICATION_EXTRAS, bundle);
        broadcastManager.sendBroadcast(_intent);
    }

    /**
     * Holder class: INSTANCE is built when getInstance first touches it, and class initialization
     * makes that happen once.
     */
    private static final class InstanceHolder {
        private static final BaseAppNotification INSTANCE = new BaseAppNotification();
    }
}
