/*
 * Process-wide singleton, created lazily by the holder class on the first getInstance() call. It
 * forwards every query and registration to the one observer that
 * NetworkConnectivityObserverFactory returns when the instance is built.
 */
package com.fenmero.app.network;

import android.content.Context;

public final class NetworkConnectivityManager {

    private NetworkConnectivityManager() {
    }

    public enum ConnectionType {
        NONE,
        CELL,
        WIFI,
        UNKNOWN
    }

    private NetworkConnectivityObserver observer;

    private static final class InstanceHolder {
        private static final NetworkConnectivityManager INSTANCE = new NetworkConnectivityManager();
    }

    {
        // Runs as part of the private constructor, so the observer is fixed for the life of the
        // singleton.
        observer = NetworkConnectivityObserverFactory.create();
    }

    public static NetworkConnectivityManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public ConnectionType getConnectionType() {
        return observer.getConnectionType();
    }

    public void register(Context context, NetworkConnectivityCallback callback) {
        observer.register(context, callback);
    }

    public void unregister(Context context, NetworkConnectivityCallback callback) {
        observer.unregister(context, callback);
    }

}
