package com.fenmero.app.network;

import android.os.Build;

/**
 * Picks the observer once, for NetworkConnectivityManager.
 */
final class NetworkConnectivityObserverFactory {

    /**
     * Holds only a static factory method, so it is never instantiated.
     */
    private NetworkConnectivityObserverFactory() {
    }

    /**
     * From API 24 on, the network callback; below it, the connectivity broadcast, which the
     * manifest-declared ConnectivityChangeReceiver relays.
     */
    static NetworkConnectivityObserver create() {
        // VERSION_CODES.N is API 24, so every lower level gets the broadcast-based observer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NetworkCallbackObserver();
        } else {
            return new ConnectivityChangeObserver();
        }
    }
}
