/*
 * Answers device and display queries from callers by name: the constructor registers each handler
 * on the ApiBase dispatcher, and each handler takes a callback id and JSON args and answers
 * through sendEventWithResult, reply or sendEvent. Failures come back as a map whose "code" is
 * Error.FAIL. Handlers that touch the window or display cast the stored context to Activity, so
 * they succeed only for a Device built with an Activity. Every handler returns true after
 * answering.
 */
package com.fenmero.app.api.device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class Device extends ApiBase {
    /**
     * Values for the "code" key: SUCCESS for plain acknowledgements, FAIL when a handler's try
     * block throws.
     */
    private static class Error {
        public static final int SUCCESS = 1;
        public static final int FAIL = 0;
    }

    private static class CompanionObject {}

    private static final String logTag = "Fenmero" + "_" + Device.class.getSimpleName();

    public Device(Context context) {
        super(context);

        registerMethod("getPushToken", (callbackId, args) -> getPushToken(callbackId, args));
        registerMethod("getDisplayInfo", (callbackId, args) -> getDisplayInfo(callbackId, args));
        // The public name "light" dispatches to getLight, so the registered name and the method
        // name differ.
        registerMethod("light", (callbackId, args) -> getLight(callbackId, args));
        registerMethod("keepScreenOn", (callbackId, args) -> keepScreenOn(callbackId, args));
        registerMethod("getAdvertisingId", (callbackId, args) -> getAdvertisingId(callbackId, args));
        registerMethod("getScreenBacklightLevel", (callbackId, args) -> getScreenBacklightLevel(callbackId, args));
        registerMethod("setScreenBacklightLevel", (callbackId, args) -> setScreenBacklightLevel(callbackId, args));
    }

    /**
     * Replies with only a code of Error.SUCCESS; args is not read.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean getAdvertisingId(final String callbackId, JSONObject args) {
        final HashMap<String, Object> error = new HashMap<>();
        error.put("code", Error.SUCCESS);
        sendEvent(callbackId, error);
        return true;
    }

    /**
     * Orientation stays "" when the configuration is neither landscape nor portrait, such as
     * ORIENTATION_UNDEFINED. The scale value is scaledDensity, not density.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean getDisplayInfo(final String callbackId, JSONObject args) {
        final HashMap<String, Object> error = new HashMap<>();
        try {
            String orientation = "";

            Configuration conf = context.getResources().getConfiguration();
            if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "LANDSCAPE";
            } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = "PORTRAIT";
            }

            Display getOrient = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getOrient.getMetrics(displayMetrics);

            error.put("orientation", orientation);
            error.put("width", displayMetrics.widthPixels);
            error.put("height", displayMetrics.heightPixels);
            error.put("scale", displayMetrics.scaledDensity);

            sendEventWithResult(callbackId, error);
        } catch (Exception e) {
            error.put("code", Error.FAIL);
            sendEvent(callbackId, error);
        }
        return true;
    }

    /**
     * Replies with the token stored in BaseAppPreferences under "pushToken"; any exception from
     * the lookup becomes FAIL.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean getPushToken(final String callbackId, JSONObject args) {
        final HashMap<String, Object> error = new HashMap<>();
        try {
            String gcmId = BaseAppPreferences.getInstance().getGcmId(context);
            error.put("pushToken", gcmId);
            sendEventWithResult(callbackId, error);
        } catch (Exception e) {
            error.put("code", Error.FAIL);
            sendEvent(callbackId, error);
        }
        return true;
    }

    /**
     * Reads the system-wide brightness, treated as 0..255, and replies with a whole percentage as
     * a string: 128 / 255 = 0.502, times 100 = 50.2, truncated by the int cast to "50". This is
     * the system setting, not the window override from setScreenBacklightLevel; a missing setting
     * makes getInt throw and yields FAIL.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean getScreenBacklightLevel(final String callbackId, JSONObject args) {
        try {
            int brightness = Settings.System
                    .getInt(context.getApplicationContext().getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);
            float bl = brightness / 255.0F;
            sendEventWithResult(callbackId, String.valueOf((int) (bl * 100.0F)));
        } catch (Exception e) {
            HashMap<String, Object> error = new HashMap<>();
            error.put("code", Error.FAIL);
            sendEvent(callbackId, error);
        }
        return true;
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on the Activity window only, then replies with no
     * payload.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean keepScreenOn(String callbackId, JSONObject args) {
        boolean keepScreenOn = false;
        try {
            keepScreenOn = args.getBoolean("enable");
        } catch (Exception e) {
           // a missing parameter clears the keep-screen-on flag
        }

        try {
            Window window = ((Activity)this.context).getWindow();
            if (keepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            reply(callbackId);
        } catch (Exception e) {
            HashMap<String, Object> error = new HashMap<>();
            error.put("code", Error.FAIL);
            sendEvent(callbackId, error);
        }
        return true;
    }

    /**
     * Replies with only a code of Error.SUCCESS, whatever args holds.
     */
    @SuppressWarnings({"UnusedParameters", "RedundantIfStatement"})
    private boolean getLight(String callbackId, JSONObject args) {
        final HashMap<String, Object> error = new HashMap<>();
        error.put("code", Error.SUCCESS);
        sendEvent(callbackId, error);
        return true;
    }

    /**
     * Overrides brightness for this Activity window, leaving the system setting unchanged. The
     * "level" percentage is clamped to 0..100 and scaled to the 0.0..1.0 range of
     * screenBrightness: 150 gives 1.0f, -5 gives 0.0f, 40 gives 0.4f. A missing or non-integer
     * level makes getInt throw, giving FAIL.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean setScreenBacklightLevel(final String callbackId, JSONObject args) {
        try {
            int bl = Math.min(Math.max(args.getInt("level"), 0), 100);
            float backlightLevel = bl / 100.0f;
            Window window = ((Activity)this.context).getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.screenBrightness = backlightLevel;
            // The edited LayoutParams take effect only once written back here.
            window.setAttributes(lp);
            this.reply(callbackId);
        } catch (Exception e) {
            HashMap<String, Object> error = new HashMap<>();
            error.put("code", Error.FAIL);
            sendEvent(callbackId, error);
        }
        return true;
    }
}
