/*
 * Holds the callback list shared by the concrete observers. It keeps weak references, so this list
 * does not keep a callback alive. Subclasses use the counts returned by addCallback and
 * removeCallback to decide when to start and stop their system listener.
 */
package com.fenmero.app.network;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

abstract class NetworkConnectivityObserver {
    private final ArrayList<WeakReference<NetworkConnectivityCallback>> callbacks = new ArrayList<>();

    synchronized int addCallback(NetworkConnectivityCallback callback) {
        callbacks.add(new WeakReference<>(callback));
        // The size also counts cleared references that removeCallback has not yet purged.
        return callbacks.size();
    }

    // Removes the given callback together with any collected references
    synchronized int removeCallback(NetworkConnectivityCallback callback) {
        Iterator<WeakReference<NetworkConnectivityCallback>> wIt = callbacks.iterator();
        NetworkConnectivityCallback nCb;

        while (wIt.hasNext()) {
            nCb = wIt.next().get();
            // Compared by identity, so a callback added twice is removed in one call.
            if (null == nCb || callback == nCb) {
                wIt.remove();
            }
        }

        return callbacks.size();
    }

    protected synchronized void notifyCallbacks(boolean hasConnection) {

        NetworkConnectivityCallback nCb;
        // Iterates over a copy, so a callback that calls removeCallback on the same thread does
        // not disturb the loop.
        for (WeakReference<NetworkConnectivityCallback> wCb : new ArrayList<>(callbacks)) {
            nCb = wCb.get();
            if (null != nCb) {
                nCb.onConnectivityChanged(hasConnection);
            }
        }

    }

    abstract NetworkConnectivityManager.ConnectionType getConnectionType();

    abstract void register(Context context, NetworkConnectivityCallback callback);

    abstract void unregister(Context context, NetworkConnectivityCallback callback);

}
