/*
 * Registers one callable method, "finish", which closes the hosting activity and then answers the
 * call.
 */
package com.fenmero.app.api.application;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.api.core.ApiManager;

import org.json.JSONObject;

public class Application extends ApiBase {

    private static final String TAG = "FenmeroApi_" + Application.class.getSimpleName();

    public Application(Context context) {
        super(context);
        registerMethod("finish", this::finishActivity);
    }

    public static void register(Context context, ApiManager manager) {
    }

    /**
     * The stored context must be an Activity, or the cast throws ClassCastException before any
     * reply is sent.
     */
    private boolean finishActivity(String callbackId, JSONObject params) {
        Activity activity = (Activity) context;
        // From API 21 finishAndRemoveTask also drops the task from the recents list, while older
        // releases can only finish the activity.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
        reply(callbackId);
        return true;
    }
}
