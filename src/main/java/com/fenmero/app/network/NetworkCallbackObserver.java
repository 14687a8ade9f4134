/*
 * Tracks connectivity with ConnectivityManager.NetworkCallback on API 21 and later. The first
 * registered callback installs one system callback for networks that have internet capability over
 * cellular, Wi-Fi or Ethernet. Its events keep the map of available networks and the last reported
 * capabilities, which getConnectionType() reads. Callbacks are told true when any network becomes
 * available, and false only when the last one is lost. Removing the final callback unregisters
 * from the system and empties the map.
 */
package com.fenmero.app.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

@TargetApi(21)
class NetworkCallbackObserver extends NetworkConnectivityObserver {
    private static final String TAG = "Fenmero_" + NetworkCallbackObserver.class.getSimpleName();
    private LinkProperties linkProperties;
    private NetworkCapabilities capabilities;
    /**
     * Networks currently available, with their latest capabilities (null until first reported).
     */
    private final Map<Network, NetworkCapabilities> networks = new HashMap<>();

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // A new network has no capabilities yet, so getConnectionType() returns NONE until
            // onCapabilitiesChanged arrives, even though callbacks have just been told true.
            networks.put(network, null);
            capabilities = null;
            linkProperties = null;
            notifyCallbacks(true);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {

        }

        @Override
        public void onLost(Network network) {
            networks.remove(network);
            if (!networks.isEmpty()) {
                // Another network is still available; report its state instead.
                capabilities = networks.values().iterator().next();
                // Callbacks are not notified here and keep the true they last received.
                return;
            }
            capabilities = null;
            linkProperties = null;
            notifyCallbacks(false);
        }

        @Override
        public void onUnavailable() {

        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities netCap) {
            // Whichever network reports last sets the current value. The per-network entry lets
            // onLost fall back to it later.
            capabilities = netCap;
            networks.put(network, netCap);

            final boolean trCELL = netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            final boolean trWIFI = netCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            final boolean trETH = netCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            final boolean caINTERNET = netCap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties netProp) {
            linkProperties = netProp;
        }

    };

    @Override
    NetworkConnectivityManager.ConnectionType getConnectionType() {
        final NetworkConnectivityManager.ConnectionType type;

        if (null != capabilities) {

            // Checks run in this order, so a network with both cellular and Wi-Fi transport
            // reports CELL, and Ethernet maps to WIFI.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = NetworkConnectivityManager.ConnectionType.CELL;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = NetworkConnectivityManager.ConnectionType.WIFI;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = NetworkConnectivityManager.ConnectionType.WIFI;
            } else {
                type = NetworkConnectivityManager.ConnectionType.UNKNOWN;
            }

        } else {
            type = NetworkConnectivityManager.ConnectionType.NONE;
        }

        return type;
    }

    @Override
    void register(Context context, NetworkConnectivityCallback callback) {

        ConnectivityManager cMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == cMngr) {
            return;
        }

        // The network callback is registered only for the first callback
        if (1 == this.addCallback(callback)) {
            // The internet capability is required, and a network with any one of the listed
            // transports matches.
            cMngr.registerNetworkCallback(new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .build()
                    , networkCallback
            );
        }
    }

    @Override
    void unregister(Context context, NetworkConnectivityCallback callback) {

        // A null manager returns early and leaves the callback in the list.
        ConnectivityManager cMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == cMngr) {
            return;
        }

        if (0 == this.removeCallback(callback)) {
            cMngr.unregisterNetworkCallback(networkCallback);
            networks.clear();
        }

    }
}
