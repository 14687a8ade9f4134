/*
 * Persists per-ad-unit frequency data for slide-in ads in the slide_in table, turning SkipRecord
 * objects into ContentValues keyed by column name and back. All database work goes through
 * AdDatabaseHelper: lookups return a SkipRecord or null, inserts replace an existing row with the
 * same ad unit ID, and updates modify an existing row and never add one. Each call is followed by
 * a debug log message found by string resource name, with the values logged too for writes.
 */
package app.ad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.frequency.SkipRecord;
import app.frequency.SkipRecordColumns;
import ads.util.PolyLogger;

import java.util.List;

public class SlideInDao {

    /**
     * Used only by update, which replaces an element equal to the record at that element's index
     * when the list is set.
     */
    private static List<SkipRecord> cache;

    /**
     * @param record インサート値
     * @return エンティティからコンテントバリューへの変換
     */
    private static ContentValues toValues(SkipRecord record) {
        // The five keys mirror the slide_in columns; _id is left to SQLite.
        ContentValues values = new ContentValues();
        values.put("ad_unit_id", record.getAdUnitId());
        values.put("last_show_date", record.getLastShowDate());
        values.put("interval_time", record.getIntervalTime());
        values.put("perform_skip_count", record.getPerformSkipCount());
        values.put("skip_count", record.getSkipCount());

        return values;
    }

    /**
     * 広告ユニットIDを使用して広告ユニットIDに合致するデータを取得する
     *
     * @param context    コンテキスト
     * @param adUnitId アドユニットID
     * @return データ
     */
    public static SkipRecord findByAdUnitId(Context context, String adUnitId) {
        Cursor cursor = AdDatabaseHelper.query2(context,
                "slide_in",//table
                SkipRecordColumns.COLUMNS,//columns
                "ad_unit_id",//idName
                adUnitId);//adId
        // The log text is found by resource name at run time; getIdentifier gives 0 if that name
        // is absent.
        PolyLogger.logDebugResource(context, context.getResources()
                .getIdentifier("info_msg_get_data_from_db", "string", context.getPackageName()));
        // The cursor is closed in finally on every path; the built record keeps its own values and
        // does not read the cursor afterwards.
        try {
            return SlideInDao.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    private static SkipRecord fromCursor(Cursor cursor) {
        // A zero count means no stored row for this ad unit, so null is returned; otherwise query2
        // has already placed the cursor on the only matching row.
        if (cursor.getCount() == 0) {
            return null;
        } else {
            // These column names must be present in SkipRecordColumns.COLUMNS, since
            // getColumnIndex returns -1 for an absent column.
            String adUnitId = cursor.getString(cursor.getColumnIndex("ad_unit_id"));
            long lastShowDate = cursor.getLong(cursor.getColumnIndex("last_show_date"));
            int intervalTime = cursor.getInt(cursor.getColumnIndex("interval_time"));
            int performSkipCount = cursor.getInt(cursor.getColumnIndex("perform_skip_count"));
            int skipCount = cursor.getInt(cursor.getColumnIndex("skip_count"));

            SkipRecord.Builder builder = new SkipRecord.Builder(adUnitId);
            builder.setLastShowDate(lastShowDate);
            builder.setIntervalTime(intervalTime);
            builder.setPerformSkipCount(performSkipCount);
            builder.setSkipCount(skipCount);

            return builder.build();
        }

    }

    /**
     * インサート
     *
     * @param context コンテキスト
     * @param record インサートデータ
     */
    public static void insert(Context context, SkipRecord record) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("ad_unit_id", record.getAdUnitId());
        values.put("last_show_date", record.getLastShowDate());
        values.put("interval_time", record.getIntervalTime());
        values.put("perform_skip_count", record.getPerformSkipCount());
        values.put("skip_count", record.getSkipCount());

        // A second insert for an ad unit already present replaces that row instead of failing on
        // the unique ad_unit_id.
        AdDatabaseHelper.insert(context,
                "slide_in",//tableName
                values);//values
        PolyLogger.logDebugResource(context, context.getResources()
                .getIdentifier("info_msg_insert_data_into_db", "string", context.getPackageName()));
        PolyLogger.logContentValues(context, values);
    }

    /**
     * @param context コンテキスト
     * @param record 表示データ
     * @desc アップデート
     */
    public static void update(Context context, SkipRecord record) {
        //メモリ中のリストも更新する

        if (cache != null && cache.contains(record)) {
            int listCode = cache.indexOf(record);
            cache.remove(listCode);
            cache.add(listCode, record);
        }
        //DB更新
        ContentValues values = toValues(record);
        // Updates the row whose ad_unit_id equals the record's ID; a missing row is not created
        // here.
        AdDatabaseHelper.update2(context,
                "slide_in",//tableName
                values,//values
                "ad_unit_id",//idName
                record.getAdUnitId());//key
        PolyLogger.logDebugResource(context, context.getResources()
                .getIdentifier("info_msg_update_db_data", "string", context.getPackageName()));
        PolyLogger.logContentValues(context, values);
    }

}
