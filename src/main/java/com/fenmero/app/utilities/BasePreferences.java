/*
 * Stores and reads typed key/value settings in one Android SharedPreferences file whose name and
 * mode each subclass supplies through getPreferencesName and getMode. Every read and write looks
 * the file up again through getSharedPreferences with the given Context, so no preferences object
 * is kept between calls. Writers get an editor, set one key and call apply, which updates the
 * in-memory values at once and writes to disk in the background. When no editor can be had, they
 * return without doing anything. The put methods are synchronized on the instance; the reads are
 * not.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BasePreferences {

    /**
     * Returns null when getSharedPreferences gives null, which a subclass override could do; each
     * writer checks for that null before going on.
     */
    protected SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs == null ? null : prefs.edit();
    }

    /**
     * Returns defValue when the key is missing; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    protected String getString(Context context, String key, String defValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(key, defValue);
    }

    protected void removeKey(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        if (editor == null) {
            return;
        }
        editor.remove(key);
        editor.apply();
    }

    protected synchronized void putFloat(Context context, String key, float value) {
        SharedPreferences.Editor editor = getEditor(context);
        if (editor == null) {
            return;
        }

        editor.putFloat(key, value);
        editor.apply();
    }

    protected synchronized void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        if (editor == null) {
            return;
        }

        editor.putInt(key, value);
        editor.apply();
    }

    protected synchronized void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        if (editor == null) {
            return;
        }

        editor.putLong(key, value);
        editor.apply();
    }

    protected boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Both values come from the subclass on every call, so an override that changes them sends
     * later reads and writes to a different file.
     */
    protected SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(getPreferencesName(), getMode());
    }

    protected abstract String getPreferencesName();

    protected abstract int getMode();

    protected synchronized void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        if (editor == null) {
            return;
        }

        editor.putString(key, value);
        editor.apply();
    }

    protected synchronized void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        if (editor == null) {
            return;
        }

        editor.putBoolean(key, value);
        editor.apply();
    }
}
