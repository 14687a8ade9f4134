/*
 * Receives connectivity changes; true means a network is available or connecting.
 */
package com.fenmero.app.network;

public interface NetworkConnectivityCallback {

    void onConnectivityChanged(boolean hasConnection);

}
