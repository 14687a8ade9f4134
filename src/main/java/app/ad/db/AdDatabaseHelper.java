/*
 * Keeps one lazily created SQLiteOpenHelper for the local database and exposes static query,
 * replace and update helpers that the DAO classes call with a Context, a table name and column
 * values. Each helper first gets the shared instance, then a readable or writable database from
 * it. The popup, interstitial and slide_in tables share one schema keyed by a unique ad_unit_id.
 * They are created in onOpen rather than onCreate, so they exist after any open whatever version
 * is stored.
 */
package app.ad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ローカルデータベースのヘルパー
 */
public class AdDatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "polymorphicads.db";
    static final int DB_VERSION = 1;
    // singleton instance
    private static AdDatabaseHelper instance;

    private AdDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns a cursor already moved to its first row, so callers can read columns right after
     * checking getCount; the caller must close it. A null idName leaves the selection null, so
     * every row of the table is returned.
     */
    protected static Cursor query2(Context context, String table, String[] columns, String idName, String adId) {
        String selection = null;
        String[] selectionArgs = null;
        if (idName != null) {
            selection = idName + "=?";
        }
        if (adId != null) {
            selectionArgs = new String[]{adId};
        }
        SQLiteDatabase db = getReadDatabase(context);
        Cursor cursor = db.query(table,
                columns,//columns
                selection,//selection
                selectionArgs,//selectionArgs
                null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    // get instance
    private static AdDatabaseHelper getInstance(Context context) {
        // The first call creates the helper; later calls return that same helper whatever Context
        // they pass.
        if (instance == null) {
            instance = new AdDatabaseHelper(context);
        }
        return instance;
    }

    protected static void insert(Context context, String tableName, ContentValues values) {
        SQLiteDatabase db = getWriteDatabase(context);
        // Uses replace rather than insert: ad_unit_id is UNIQUE, so writing ad unit "A" when a row
        // for "A" exists deletes that row and inserts a new one with a new _id.
        db.replace(tableName, null, values);
    }

    protected static void update2(Context context, String tableName, ContentValues values, String idName, String key) {
        SQLiteDatabase db = getWriteDatabase(context);
        String whereClause = idName + "=?";
        String[] whereArgs = new String[]{key};
        // A key with no matching row changes nothing, and the returned row count is ignored, so an
        // update for an ad unit that was never stored fails silently.
        db.update(tableName, values, whereClause, whereArgs);
    }

    private static SQLiteDatabase getReadDatabase(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    private static SQLiteDatabase getWriteDatabase(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //テーブルはonOpenで生成する
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS makes these statements harmless on every open, but it also means an
        // existing table keeps its old columns if this schema is edited.
        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS popup (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "ad_unit_id TEXT UNIQUE NOT NULL, " +
                        "last_show_date INTEGER DEFAULT 0, " +
                        "interval_time INTEGER DEFAULT 0, " +
                        "perform_skip_count INTEGER DEFAULT 0, " +
                        "skip_count INTEGER DEFAULT 0" +
                        ");");
        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS interstitial (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "ad_unit_id TEXT UNIQUE NOT NULL, " +
                        "last_show_date INTEGER DEFAULT 0, " +
                        "interval_time INTEGER DEFAULT 0, " +
                        "perform_skip_count INTEGER DEFAULT 0, " +
                        "skip_count INTEGER DEFAULT 0" +
                        ");");
        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS slide_in (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "ad_unit_id TEXT UNIQUE NOT NULL, " +
                        "last_show_date INTEGER DEFAULT 0, " +
                        "interval_time INTEGER DEFAULT 0, " +
                        "perform_skip_count INTEGER DEFAULT 0, " +
                        "skip_count INTEGER DEFAULT 0" +
                        ");");

    }


}
