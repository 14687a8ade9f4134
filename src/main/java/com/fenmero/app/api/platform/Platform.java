/*
 * Answers getAppVersion with the version of the app's own package, read from PackageManager.
 */
package com.fenmero.app.api.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * プラットフォーム独自の機能を提供します。
 */
public class Platform extends ApiBase {

    private static final String logTag = "Fenmero_" + Platform.class.getSimpleName();

    public Platform(Context context) {
        super(context);
        registerMethod("getAppVersion", (callbackId, argument) -> queryAppVersion(callbackId, argument));
    }

    /**
     * アプリバージョンを取得します。
     */
    private boolean queryAppVersion(final String callbackId, JSONObject arg) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // The result map carries versionCode and versionName; if the package lookup fails, the
            // caller gets the PACKAGE_NOT_FOUND_ERROR event instead, and the handler still returns
            // true either way.
            Map map = new HashMap();
            map.put("versionCode", packageInfo.versionCode);
            map.put("versionName", packageInfo.versionName);
            sendEventWithResult(callbackId, map);
        } catch (PackageManager.NameNotFoundException e) {
            sendEvent(callbackId, "PACKAGE_NOT_FOUND_ERROR");
        }
        return true;
    }
}
