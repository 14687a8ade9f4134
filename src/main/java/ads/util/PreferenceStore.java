/*
 * Reads and writes string and int values in the default SharedPreferences, with each key given as
 * a string resource id that the context resolves. The preferences object is loaded once from the
 * first context passed in and reused by every later call.
 */
package ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    /**
     * Static cache shared by all callers; it is filled on the first getPrefs call.
     */
    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs;
    }

    public static String getStringPref(Context context, int key) {
        // A missing key reads as an empty string here and as 0 in getIntPref.
        return getPrefs(context).getString(context.getString(key), "");
    }

    public static void putIntPref(Context context, int key, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(context.getString(key), value);
        // apply writes to disk in the background, while reads made right after already see the new
        // value in memory.
        editor.apply();
    }

    public static void putStringPref(Context context, int key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(context.getString(key), value);
        editor.apply();
    }

    public static int getIntPref(Context context, int key) {
        return getPrefs(context).getInt(context.getString(key), 0);
    }

    public static String getStringPrefOrDefault(Context context, int key, String defValue) {
        return getPrefs(context).getString(context.getString(key), defValue);
    }

}
