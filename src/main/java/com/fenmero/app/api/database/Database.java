/*
 * Exposes SQLite access to script callers by registering named methods that each take a callback
 * id and JSON parameters. The constructor-registered method only records a database name for the
 * app id. exec, execTransaction and query fetch that database from DatabaseManager by app id and
 * pass through runStatements. It either reads rows from one statement or runs statements in one
 * transaction, then replies with insertId, rowsAffected and rows, or with code -1 and a message.
 */
package com.fenmero.app.api.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmero.app.api.core.ApiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Api for Database API
 */
@SuppressWarnings("javadoc")
public class Database extends ApiBase {

    private static final String TAG = "Fenmero_" + Database.class.getSimpleName();

    // Constructor ///////////////////////////////////////////////////////////

    public Database(final Context context) {
        super(context);
        registerMethod("_jsConstructor", this::openDatabase);
        registerMethod("exec", this::exec);
        registerMethod("execTransaction", this::execTransaction);
        registerMethod("query", this::query);
        registerMethod("close", this::closeDatabase);
    }

    /**
     * Per-call accumulator filled by queryRows or executeStatements; the empty default message is
     * what the failure reply carries when no database or no statements were found.
     */
    private class DbResult {

        long insertId = -1;
        long rowsAffected = 0;
        String errorMessage = "";
    }

    /**
     * Runs SQLite's changes(), the row count of the latest INSERT, UPDATE or DELETE on this
     * connection; any error is swallowed and gives -1.
     */
    private long queryChanges(final SQLiteDatabase db) {
        long result = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT changes()", null);
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } catch (final Exception ignore) {

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Each row becomes a column-name map. If two columns share a name, the later column's value
     * replaces the earlier one. Whole numbers are read with getLong and reals with getDouble.
     */
    private void queryRows(final SQLiteDatabase db, final String sql, final List<Object> rows, final DbResult result) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                final String[] cols = cursor.getColumnNames();
                final Map<String, Object> map = new HashMap<>();
                for (int i = 0; i < cols.length; i++) {
                    // Types come from each cell, not the column, so one column can yield strings
                    // in some rows and numbers in others.
                    final int type = cursor.getType(i);
                    if (type == Cursor.FIELD_TYPE_STRING) {
                        map.put(cols[i], cursor.getString(i));
                    } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                        map.put(cols[i], cursor.getLong(i));
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        map.put(cols[i], cursor.getDouble(i));
                    } else if (type == Cursor.FIELD_TYPE_NULL) {
                        map.put(cols[i], null);
                    } else if (type == Cursor.FIELD_TYPE_BLOB) {
                        map.put(cols[i], cursor.getBlob(i));
                    }
                }
                rows.add(map);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // Fixed values for reads: insertId 0 and rowsAffected 1 whatever the row count, zero rows
        // included.
        result.insertId = 0;
        result.rowsAffected = 1;
    }

    private void executeStatements(final SQLiteDatabase db, final String[] sqls, final DbResult result) {
        // All statements share one transaction. A throwing statement skips
        // setTransactionSuccessful, so endTransaction rolls every earlier statement back and the
        // exception reaches runStatements.
        db.beginTransaction();
        try {
            for (final String sql : sqls) {
                db.execSQL(sql);
                // Overwritten per statement, so the reply carries the id read after the last
                // statement.
                result.insertId = queryLastInsertId(db);
                long affected = queryChanges(db);
                // Only positive counts are added, so a -1 failure is skipped; two INSERTs of one
                // row each give rowsAffected 2.
                if (affected > 0) {
                    result.rowsAffected += affected;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void runStatements(final DbResult result, final String[] sqls, final String callbackId, final boolean singleRows) {
        boolean success = false;
        final List<Object> rows = new ArrayList<>();
        final DatabaseManager manager = DatabaseManager.getInstance();
        // Null unless a name was registered for this app id and a database of that name was opened
        // through DatabaseManager.openDatabase.
        final SQLiteDatabase db = manager.getDatabase(getAppId());
        // A null database or an empty statement array skips execution, so the reply is a failure
        // with an empty message.
        if (null != db && null != sqls && 0 < sqls.length) {
            try {
                if (singleRows) {
                    queryRows(db, sqls[0], rows, result);
                } else {
                    executeStatements(db, sqls, result);
                }
                success = true;
            } catch (final Exception e) {
                // The exception's message is sent as is and may be null.
                result.errorMessage = e.getMessage();
            }
        }
        Map<String, Object> resultMap = new HashMap<>();
        if (success) {
            resultMap.put("insertId", result.insertId);
            resultMap.put("rowsAffected", result.rowsAffected);
            resultMap.put("rows", rows);
            sendEventWithResult(callbackId, resultMap);
        } else {
            resultMap.put("code", -1);
            resultMap.put("message", result.errorMessage);
            sendEvent(callbackId, resultMap);
        }
    }

    /**
     * Closes the app's database through the manager, which also broadcasts the closing; any
     * exception becomes a code -1 reply instead of reaching the caller.
     */
    private boolean closeDatabase(final String callbackId, final JSONObject param) {
        String errorMessage = "";
        boolean success = false;
        try {
            final DatabaseManager manager = DatabaseManager.getInstance();
            manager.closeDatabase(context, getAppId());
            success = true;
        } catch (final Exception e) {
            errorMessage = e.getMessage();
        }
        if (success) {
            reply(callbackId);
        } else {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("code", -1);
            resultMap.put("message", errorMessage);
            sendEvent(callbackId, resultMap);
        }
        return true;
    }

    /**
     * Reads last_insert_rowid() on this connection; any error is swallowed and gives -1.
     */
    private long queryLastInsertId(final SQLiteDatabase db) {
        long result = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT last_insert_rowid()", null);
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } catch (final Exception ignore) {

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    private boolean exec(final String callbackId, final JSONObject param) {
        // A missing sql key yields null here, which is passed on as the single statement.
        final String sql = param.optString("sql", null);
        final DbResult result = new DbResult();
        runStatements(result, new String[] {sql}, callbackId, false);
        return true;
    }

    private boolean execTransaction(final String callbackId, final JSONObject param) {
        final DbResult result = new DbResult();
        // Each array entry is read with optString, so non-string entries are converted to strings
        // before running.
        JSONArray sqlsArray = param.optJSONArray("sqls");
        final String[] sqls = new String[sqlsArray.length()];
        for (int i = 0; i < sqlsArray.length(); i++) {
            sqls[i] = sqlsArray.optString(i);
        }
        runStatements(result, sqls, callbackId, false);
        return true;
    }

    /**
     * Only records the name; the database itself is opened through DatabaseFactory.open.
     */
    private boolean openDatabase(final String callbackId, final JSONObject param) {
        final String name = param.optString("name", null);
        final DatabaseManager manager = DatabaseManager.getInstance();
        // Ties the app id to the given name; the lookups in runStatements and closeDatabase go
        // through this mapping.
        manager.registerName(getAppId(), name);
        reply(callbackId);
        return true;
    }

    private boolean query(final String callbackId, final JSONObject param) {
        final String sql = param.optString("sql", null);
        final DbResult result = new DbResult();
        runStatements(result, new String[] {sql}, callbackId, true);
        return true;
    }

}
