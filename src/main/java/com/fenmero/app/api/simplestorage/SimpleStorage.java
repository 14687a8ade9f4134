/*
 * Exposes a string key-value store to callers through four registered methods that read and write
 * one private SharedPreferences file named "SimpleStorage". Each handler swallows every exception
 * and still answers the request, so a failed write is reported exactly like a successful one.
 */
package com.fenmero.app.api.simplestorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmero.app.api.core.ApiBase;

import org.json.JSONObject;

public class SimpleStorage extends ApiBase {

    private static final String logTag = "Fenmero_" + SimpleStorage.class.getSimpleName();

    public SimpleStorage(Context context) {
        super(context);

        registerMethod("set", this::set);
        registerMethod("get", this::get);
        registerMethod("remove", this::remove);
        registerMethod("clear", this::clear);
    }

    private boolean clear(String requestId, JSONObject args) {

        try {
            SharedPreferences.Editor localSettings = getPreferences().edit();

            localSettings.clear();
            // apply() returns before the change reaches disk.
            localSettings.apply();
        } catch (Exception ignore) {
        }

        // Replies even when clearing threw.
        reply(requestId);

        return true;
    }

    private boolean get(String requestId, JSONObject args) {
        String value = null;

        try {
            // A missing "key" gives null, as does a missing stored value; either way the caller
            // receives null.
            String key = args.optString("key", null);

            value = getPreferences().getString(key, null);
        } catch (Exception ignore) {
        }

        // Sent outside the try, so an exception still produces a reply, with null.
        sendEventWithResult(requestId, value);

        return true;
    }

    private boolean remove(String requestId, JSONObject args) {

        try {
            String key = args.optString("key", null);

            SharedPreferences.Editor localSettings = getPreferences().edit();

            localSettings.remove(key);
            localSettings.apply();
        } catch (Exception ignore) {
        }

        reply(requestId);

        return true;
    }

    private boolean set(String requestId, JSONObject args) {
        try {
            String key = args.optString("key", null);
            // An absent "value" is stored as null.
            String value = args.optString("value", null);

            SharedPreferences.Editor localSettings = getPreferences().edit();

            localSettings.putString(key, value);
            localSettings.apply();
        } catch (Exception ignore) {
        }

        reply(requestId);

        return true;
    }


    private SharedPreferences getPreferences() {
        // Fetched per call; all four handlers share this same file.
        SharedPreferences localSettings = context.getSharedPreferences("SimpleStorage", Context.MODE_PRIVATE);

        return localSettings;
    }
}
