/*
 * Exposes three web-callable commands that read, write and remove string values in the private
 * 'apc_cloud_prefs' preferences file, so those values can travel through the Android backup
 * service. Every write asks BackupManager to schedule a backup, and building the object requests a
 * restore right away. Each handler answers through the base class on success, falls back to
 * notifyWeb on any exception such as a missing 'key', and returns true.
 */
package com.fenmero.app.api.cloudpreferences;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenmero.app.api.core.ApiBase;

import org.json.JSONObject;

/**
 * CloudPreferencesクラス<br>
 * データのクラウドへの保存に対応
 */
public class CloudPreferences extends ApiBase {

    private static final String TAG = "Fenmero_" + CloudPreferences.class.getSimpleName();

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     */
    public CloudPreferences(Context context) {
        super(context);

        registerMethod("getValue", (command, json) -> getValue(command, json));
        registerMethod("setValue", (command, json) -> setValue(command, json));
        registerMethod("deleteValue", (command, json) -> deleteValue(command, json));

        // A restore is requested on every construction; the observer callbacks only call the
        // superclass, so nothing here waits for or reacts to the restore result.
        restoreFromCloud();
    }

    private boolean deleteValue(String command, JSONObject json) {
        try {
            // getString throws when 'key' is absent, which sends the call to notifyWeb before the
            // file is touched.
            String key = json.getString("key");
            SharedPreferences preference = context.getSharedPreferences("apc_cloud_prefs", Context.MODE_PRIVATE);
            preference.edit().remove(key).apply();
            requestBackup();
            reply(command);
        } catch (Exception e) {
            notifyWeb(command);
        }
        return true;
    }

    private boolean getValue(String command, JSONObject json) {
        try {
            String key = json.getString("key");
            SharedPreferences preference = context.getSharedPreferences("apc_cloud_prefs", Context.MODE_PRIVATE);
            // Null when the key is not stored; a null result is still sent back as the event
            // result.
            String valueStr = preference.getString(key, null);
            // 'apc_cloud_prefs'に'tracking_uuid'がない場合は、トラッキング用の設定からも探す
            if (valueStr == null && "tracking_uuid".equals(key)) {
                SharedPreferences trackingPreference = context.getSharedPreferences("TRACKING_API_PREFS", Context.MODE_PRIVATE);
                valueStr = trackingPreference.getString(key, null);
                if (valueStr != null) {
                    // 'apc_cloud_prefs'にキャッシュ
                    preference.edit().putString(key, valueStr).apply();
                    // Caching changed the file, so a backup is requested, and later reads of
                    // 'tracking_uuid' are served by the first lookup.
                    requestBackup();
                }
            }
            sendEventWithResult(command, valueStr);
        } catch (Exception e) {
            notifyWeb(command);
        }
        return true;
    }

    private boolean setValue(String command, JSONObject json) {
        try {
            String key = json.getString("key");
            // 'value' is required as well; if it is missing, the whole call fails before anything
            // is written.
            String value = json.getString("value");
            SharedPreferences preference = context.getSharedPreferences("apc_cloud_prefs", Context.MODE_PRIVATE);
            preference.edit().putString(key, value).apply();
            requestBackup();
            // Echoes the stored value back as the result.
            sendEventWithResult(command, value);
        } catch (Exception e) {
            notifyWeb(command);
        }
        return true;
    }

    private void requestBackup() {
        // dataChanged only marks the package as needing a backup; the system decides when the
        // backup actually runs.
        BackupManager bm = new BackupManager(context);
        bm.dataChanged();
    }

    private void restoreFromCloud() {
        BackupManager bm = new BackupManager(context);
        bm.requestRestore(new RestoreObserver() {
            @Override
            public void onUpdate(int nowBeingRestored, String currentPackage) {
                super.onUpdate(nowBeingRestored, currentPackage);
            }

            @Override
            public void restoreFinished(int error) {
                super.restoreFinished(error);
            }

            @Override
            public void restoreStarting(int numPackages) {
                super.restoreStarting(numPackages);
            }
        });
    }
}
