package com.fenmero.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Relays the system connectivity broadcast inside the app as a local broadcast with
 * CONNECTIVITY_ACTION, which ConnectivityChangeObserver listens to.
 */
public final class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * An app-specific action, so the local relay never clashes with the system action name.
     */
    public static final String CONNECTIVITY_ACTION = "com.fenmero.intent.action.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are dropped. The relayed intent has no extras, so listeners must query the
        // current connectivity themselves.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        }
    }
}
