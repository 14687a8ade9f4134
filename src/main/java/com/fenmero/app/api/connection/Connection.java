/*
 * Answers the one web command, getCurrentConnectionType, with the current network type from the
 * NetworkConnectivityManager singleton as a string: CELL, WIFI or NONE. Any other value is
 * reported as UNKNOWN, and the result goes out through sendEventWithResult.
 */
package com.fenmero.app.api.connection;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.network.NetworkConnectivityManager;

import org.json.JSONObject;

/**
 * コネクションAPIクラス<br>
 * インターネット接続方法を判定して取得可能
 */
public class Connection extends ApiBase {

    private static final String TAG = "Fenmero_" + Connection.class.getSimpleName();

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     */
    public Connection(Context context) {
        super(context);

        registerMethod("getCurrentConnectionType", (command, json) -> getConnectionType(command, json));
    }

    private boolean getConnectionType(String command, JSONObject json) {
        String connectionTypeName;
        switch (NetworkConnectivityManager.getInstance().getConnectionType()) {
            case CELL:
                connectionTypeName = "CELL";
                break;
            case WIFI:
                connectionTypeName = "WIFI";
                break;
            case NONE:
                connectionTypeName = "NONE";
                break;
            // Any constant not listed above falls through to UNKNOWN rather than leaving the name
            // unset.
            default:
                connectionTypeName = "UNKNOWN";
                break;
        }
        sendEventWithResult(command, connectionTypeName);
        // Always true, because the command is answered synchronously here.
        return true;
    }
}
