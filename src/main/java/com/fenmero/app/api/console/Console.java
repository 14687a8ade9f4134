/*
 * Exposes console calls from web contents as five log levels and a show call, each registered by
 * name so the base class's dispatcher hands it the call id and the JSON object arguments. Each log
 * call flattens the object's "args" array into one newline-joined message. It stores that message
 * under the current contents id in the shared ConsoleLogManager, prints it to the Android log with
 * the app label as tag, then resolves the call. The show call opens ConsoleLogActivity for the
 * same contents id, which lists what was stored here.
 */
package com.fenmero.app.api.console;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenmero.app.api.core.ApiBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンソールへのログ出力とコンソール画面の表示のための API。
 */
public class Console extends ApiBase {
    private static final String LOG_TAG = "Fenmero_" + Console.class.getSimpleName();

    /**
     * Application label resolved once in the constructor and used as the tag of every stored and
     * printed entry.
     */
    private final String appName;

    @SuppressWarnings("CodeBlock2Expr")
    public Console(@NonNull Context context) {
        super(context);

        // Each handler is registered as an object-argument method, so a call without a JSON object
        // still arrives with null args, which formatArgs turns into an empty message.
        registerMethod("show", (logId, args) -> {
            return showConsole(logId, args);
        });
        registerMethod("verbose", (logId, args) -> {
            return logVerbose(logId, args);
        });
        registerMethod("debug", (logId, args) -> {
            return logDebug(logId, args);
        });
        registerMethod("info", (logId, args) -> {
            return logInfo(logId, args);
        });
        registerMethod("warn", (logId, args) -> {
            return logWarn(logId, args);
        });
        registerMethod("error", (logId, args) -> {
            return logError(logId, args);
        });

        String appName;
        PackageManager pkm = context.getApplicationContext().getPackageManager();
        // If the package lookup fails the label falls back to an empty string, so appName is never
        // null.
        try {
            appName = (String) pkm.getApplicationLabel(pkm.getApplicationInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
            appName = "";
        }
        this.appName = appName;
    }

    /**
     * Returns an empty string for null args or a missing "args" array; otherwise each element is
     * converted by the first getter that accepts it, and all are joined with newlines, e.g. [true,
     * 3, "hi"] becomes "true\n3.0\nhi".
     */
    @Nullable
    private String formatArgs(@Nullable JSONObject args) {
        if (args == null) return "";

        final JSONArray argsArray = args.optJSONArray("args");
        if (argsArray == null) return "";

        final ArrayList<String> logArgs = new ArrayList<>();
        String arg;
        for (int i = 0; i < argsArray.length(); i++) {
            // The order of tries matters: booleans and numeric strings are coerced first, so
            // numbers come out through getDouble (an integer 3 prints as "3.0"), and nested arrays
            // or objects reach their own getters only after the scalar getters fail.
            try {
                arg = String.valueOf(argsArray.getBoolean(i));
                logArgs.add(arg);
                continue;
            } catch (JSONException ignored) {
            }
            try {
                arg = String.valueOf(argsArray.getDouble(i));
                logArgs.add(arg);
                continue;
            } catch (JSONException ignored) {
            }
            try {
                arg = String.valueOf(argsArray.getLong(i));
                logArgs.add(arg);
                continue;
            } catch (JSONException ignored) {
            }
            try {
                arg = argsArray.getJSONArray(i).toString();
                logArgs.add(arg);
                continue;
            } catch (JSONException ignored) {
            }
            try {
                arg = argsArray.getJSONObject(i).toString();
                logArgs.add(arg);
                continue;
            } catch (JSONException ignored) {
            }
            // The last try keeps the element as text; an element that fails even here is left out
            // of the message.
            try {
                arg = argsArray.getString(i);
                logArgs.add(arg);
                continue;
            } catch (JSONException ignored) {
            }
        }
        return TextUtils.join("\n", logArgs.toArray());
    }

    @SuppressWarnings("unused")
    private boolean logVerbose(@Nullable String logId, @Nullable JSONObject args) {
        // addLog returns null when there is no contents id, so then nothing is stored or printed,
        // yet the call is still resolved.
        final ConsoleLogManager.LogData log = ConsoleLogManager.getInstance()
                .addLog(getContentsId(),
                        ConsoleLogManager.LogLevel.VERBOSE,
                        appName,
                        formatArgs(args));
        if (log != null) log.print();

        // Resolving and returning true keeps dispatchMethod from rejecting the call.
        reply(logId);
        return true;
    }

    @SuppressWarnings("unused")
    private boolean logDebug(@Nullable String logId, @Nullable JSONObject args) {
        final ConsoleLogManager.LogData log = ConsoleLogManager.getInstance()
                .addLog(getContentsId(),
                        ConsoleLogManager.LogLevel.DEBUG,
                        appName,
                        formatArgs(args));
        if (log != null) log.print();

        reply(logId);
        return true;
    }

    @SuppressWarnings("unused")
    private boolean logInfo(@Nullable String logId, @Nullable JSONObject args) {
        final ConsoleLogManager.LogData log = ConsoleLogManager.getInstance()
                .addLog(getContentsId(),
                        ConsoleLogManager.LogLevel.INFO,
                        appName,
                        formatArgs(args));
        if (log != null) log.print();

        reply(logId);
        return true;
    }

    @SuppressWarnings("unused")
    private boolean logWarn(@Nullable String logId, @Nullable JSONObject args) {
        final ConsoleLogManager.LogData log = ConsoleLogManager.getInstance()
                .addLog(getContentsId(),
                        ConsoleLogManager.LogLevel.WARNING,
                        appName,
                        formatArgs(args));
        if (log != null) log.print();

        reply(logId);
        return true;
    }

    @SuppressWarnings("unused")
    private boolean logError(@Nullable String logId, @Nullable JSONObject args) {
        final ConsoleLogManager.LogData log = ConsoleLogManager.getInstance()
                .addLog(getContentsId(),
                        ConsoleLogManager.LogLevel.ERROR,
                        appName,
                        formatArgs(args));
        if (log != null) log.print();

        reply(logId);
        return true;
    }

    /**
     * The activity checks this action and reads the contents id extra before listing logs.
     */
    @SuppressWarnings("unused")
    private boolean showConsole(@Nullable String logId, @Nullable JSONObject args) {
        final Intent intent = new Intent(context, ConsoleLogActivity.class);
        intent.setAction(ConsoleLogActivity.ACTION_SHOW_CONSOLE);
        intent.putExtra(ConsoleLogActivity.INTENT_STRING_EXTRA_KEY_CONTENTS_ID, getContentsId());
        context.startActivity(intent);

        reply(logId);
        return true;
    }
}
