/*
 * Logging helpers that write to Android's Log only when AdManager.getDebug() is true. Each line
 * carries the "PolyLog: " prefix and uses the context's class as its tag. Other helpers turn
 * string resources, ContentValues, response status and JSON request bodies into text before
 * passing it to logError, logInfo or logDebug.
 */
package ads.util;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import ad.request.StatusHolder;
import ads.ui.AdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PolyLogger {
    public static void logErrorResource(Context context, int id) {
        logError(context, context.getString(id));
    }

    public static void logContentValues(Context context, ContentValues values) {

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Each entry is written as key:value and a separator; two entries a=1 and b=2 give [a:1,
        // b:2] in keySet order once the last ", " is cut.
        for (String key : values.keySet()) {
            sb.append(key);
            sb.append(":");
            sb.append(values.get(key));
            sb.append(", ");
        }
        // drop the trailing ", " when at least one entry was written
        if (sb.length() > 1) {
            sb.delete(sb.length() - 2, sb.length());
        }
        sb.append("]");
        PolyLogger.logDebug(context, sb.toString());
    }

    public static void logResponse(Context context, StatusHolder response) {
        StringBuilder sb = new StringBuilder();

        // A null response, or one whose toString is empty, is logged as an error rather than as
        // debug.
        if (response == null || TextUtils.isEmpty(response.toString())) {
            sb.append("response is null");
            PolyLogger.logError(context, sb.toString());
        } else {
            sb.append("[RESPONSE] ");
            sb.append(response.getMessage());
            PolyLogger.logDebug(context, sb.toString());
        }
    }

    public static void logError(Context context, String message) {
        if (AdManager.getDebug()) {
            // The tag comes from Class.toString, so it reads "class " followed by the full class
            // name.
            Log.e(context.getClass().toString(), "PolyLog: " + message);
        }
    }

    public static void logRequest(Context context, JSONObject data, String url, String label) {
        StringBuilder sb = new StringBuilder();

        boolean nullrequest = false;
        if (data == null || TextUtils.isEmpty(data.toString())) {
            nullrequest = true;
        }

        try {
            // toString(4) indents the JSON by four spaces; on JSONException the label and URL
            // already appended are still logged.
            sb.append("[").append(label).append("] ")
                    .append("url: ").append(url).append("\n")
                    .append(nullrequest ? "" : data.toString(4));
        } catch (JSONException e) {
            logError(context, e.getMessage());
        }

        PolyLogger.logDebug(context, sb.toString());
    }

    public static void logInfoResource(Context context, int id) {
        logInfo(context, context.getString(id));
    }

    public static void logInfo(Context context, String message) {
        if (AdManager.getDebug()) {
            Log.i(context.getClass().toString(), "PolyLog: " + message);
        }
    }

    public static void logDebugResource(Context context, int id) {
        logDebug(context, context.getString(id));
    }

    public static void logDebug(Context context, String message) {
        if (AdManager.getDebug()) {
            Log.d(context.getClass().toString(), "PolyLog: " + message);
        }
    }

}
