/*
 * Keeps an in-memory log per contents id, shared process-wide through a lazily created singleton.
 * Console adds and prints entries, while the list adapter reads the count and entries by position
 * and clears a contents' log. Entries are inserted at the front, so position 0 is the newest, and
 * each method returns early on a null contents id.
 */
package com.fenmero.app.api.console;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConsoleLogManager {
    private static final String LOG_TAG = "Fenmero_" + ConsoleLogManager.class.getSimpleName();

    /**
     * NONE has no case in print, so an entry at that level is stored but never written to the
     * Android log.
     */
    public enum LogLevel {
        @SuppressWarnings("unused")
        NONE,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE,
    }

    public class LogData {
        public final LogLevel level;
        public final String tag;
        public final String message;
        /**
         * Set when the entry is created, which is when addLog runs.
         */
        public final Date timestamp;

        LogData(@NonNull LogLevel level, @Nullable String tag, @Nullable String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.timestamp = new Date();
        }

        public void print() {
            switch (level) {
                case ERROR:
                    Log.e(tag, message);
                    return;
                case INFO:
                    Log.i(tag, message);
                    return;
                case DEBUG:
                    Log.d(tag, message);
                    return;
                case VERBOSE:
                    Log.v(tag, message);
                    return;
                case WARNING:
                    Log.w(tag, message);
                    return;
            }
        }
    }

    /**
     * Maps contents id to its entries, newest first; the map and each list are synchronized
     * wrappers, so each single get, put, add or remove is synchronized.
     */
    @NonNull
    private final Map<String, List<LogData>> logsByContents;

    @NonNull
    public static ConsoleLogManager getInstance() {
        return ConsoleLogManager.InstanceHolder.INSTANCE;
    }

    @Nullable
    public LogData getLogAt(@Nullable String contentsId, int position) {
        if (contentsId == null) return null;
        List<LogData> contentsLog = logsByContents.get(contentsId);
        if (contentsLog == null) return null;
        // Positions past the end return null rather than throwing, e.g. a list of size 3 with
        // position 3 gives null.
        if (contentsLog.size() <= position) return null;

        LogData log = contentsLog.get(position);
        return log;
    }

    @Nullable
    public LogData addLog(@Nullable String contentsId, @NonNull LogLevel level, @Nullable String tag, @Nullable String message) {
        if (contentsId == null) return null;
        List<LogData> contentsLog = logsByContents.get(contentsId);
        if (contentsLog == null) {
            // A contents' list is created with its first entry.
            contentsLog = Collections.synchronizedList(new ArrayList<>());
            logsByContents.put(contentsId, contentsLog);
        }

        LogData log = new LogData(level, tag, message);
        // Inserting at index 0 keeps the newest entry first, which becomes the top row of the list
        // view.
        contentsLog.add(0, log);
        return log;
    }

    public void clearLogs(@Nullable String contentsId) {
        if (contentsId == null) return;
        // Dropping the whole list makes getLogCount return 0 until the next addLog creates a fresh
        // one.
        logsByContents.remove(contentsId);
    }

    @SuppressWarnings("unused")
    public int getLogCount(@Nullable String contentsId) {
        if (contentsId == null) return 0;
        List<LogData> contentsLog = logsByContents.get(contentsId);
        if (contentsLog == null) return 0;
        return contentsLog.size();
    }

    private ConsoleLogManager() {
        logsByContents = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * 遅延初期化シングルトンパターン
     * */
    private static final class InstanceHolder {
        /**
         * Created when getInstance first loads InstanceHolder; class initialization runs once,
         * giving a single instance.
         */
        private static final ConsoleLogManager INSTANCE = new ConsoleLogManager();
    }
}
