/*
 * Tracks connectivity through the older NetworkInfo API, driven by a local broadcast. register()
 * caches the ConnectivityManager and, for the first callback, listens on LocalBroadcastManager for
 * CONNECTIVITY_ACTION. Each matching broadcast queries the active network and notifies the
 * callbacks, while getConnectionType() reads the same network on demand. Once no callbacks remain,
 * unregister() stops listening and drops the manager, and from then on getConnectionType() reports
 * UNKNOWN.
 */
package com.fenmero.app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.receivers.ConnectivityChangeReceiver;

final class ConnectivityChangeObserver extends NetworkConnectivityObserver {
    private static final String TAG = "Fenmero_" + ConnectivityChangeObserver.class.getSimpleName();
    private ConnectivityManager connectivityManager;
    /**
     * Only broadcasts sent through LocalBroadcastManager reach this receiver, because it is
     * registered there and not with the context.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ConnectivityChangeReceiver.CONNECTIVITY_ACTION.equals(action)) {
                checkConnectivity();
            }
        }
    };

    /**
     * No active network counts as disconnected; a network that is still connecting already reports
     * true.
     */
    private void checkConnectivity() {

        if (null == connectivityManager) {
            return;
        }

        NetworkInfo nI = connectivityManager.getActiveNetworkInfo();

        if (null == nI) {
            notifyCallbacks(false);
        } else {
            notifyCallbacks(nI.isConnectedOrConnecting());
        }

    }

    @Override
    NetworkConnectivityManager.ConnectionType getConnectionType() {

        if (null == connectivityManager) {
            return NetworkConnectivityManager.ConnectionType.UNKNOWN;
        }

        NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();

        if (null == nInfo) {
            return NetworkConnectivityManager.ConnectionType.NONE;
        }

        // A network that exists but is not yet connected falls through to NONE. Example: Wi-Fi
        // that is still connecting returns NONE here, while checkConnectivity reports true for it.
        if (nInfo.isConnected()) {
            switch (nInfo.getType()) {

                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return NetworkConnectivityManager.ConnectionType.CELL;

                // Ethernet is reported as WIFI, since ConnectionType has no wired value.
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkConnectivityManager.ConnectionType.WIFI;

                default:
                    return NetworkConnectivityManager.ConnectionType.UNKNOWN;
            }
        }

        return NetworkConnectivityManager.ConnectionType.NONE;
    }

    @Override
    void register(Context context, NetworkConnectivityCallback callback) {
        // Fetched again on every register, so the field holds the manager from the latest context.
        // If it is null, the callback is not added.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == connectivityManager) {
            return;
        }

        // The receiver is registered only for the first callback
        if (1 == this.addCallback(callback)) {
            LocalBroadcastManager.getInstance(context).registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityChangeReceiver.CONNECTIVITY_ACTION));
        }

    }

    @Override
    void unregister(Context context, NetworkConnectivityCallback callback) {
        if (0 == this.removeCallback(callback)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectivityReceiver);
            connectivityManager = null;
        }
    }

}
