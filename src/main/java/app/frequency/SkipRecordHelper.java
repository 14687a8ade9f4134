package app.frequency;

import android.content.Context;

import app.ad.db.SlideInDao;

import java.util.Date;

/**
 * 広告表示頻度の処理用 .<br>
 *
 * ・間隔頻度の設定<br>
 * ・スキップ回数の設定<br>
 */
public class SkipRecordHelper {

  /**
   * 表示抑制実行回数をインクリメントする.
   *
   * @param context コンテキスト
   * @param adUnitId Ad UnitID(対象となる広告ID).
   */
  public static void incrementPerformSkipCount(Context context, String adUnitId) {
    // The skip count is read before the record is loaded again, and only this first read feeds the
    // increment; the second load supplies the other fields.
    SkipRecord entry = SlideInDao.findByAdUnitId(context, adUnitId);
    int performSkipCount = entry.getPerformSkipCount();
    entry = loadEntry(context, adUnitId);
    SkipRecord.Builder builder = new SkipRecord.Builder(adUnitId);
    builder.setLastShowDate(entry.getLastShowDate());
    builder.setIntervalTime(entry.getIntervalTime());
    // A new record starts at 0 and goes to 1 here; this helper never resets the count, only
    // recordShowTime sets it back to 0.
    builder.setPerformSkipCount(performSkipCount + 1);
    builder.setSkipCount(entry.getSkipCount());
    SlideInDao.update(context, builder.build());
  }

  /**
   * 前回表示した時間を記録し、表示抑制実行回数を 0 に戻す.
   *
   * @param context コンテキスト
   * @param adUnitId Ad UnitID(対象となる広告ID)
   */
  public static void recordShowTime(Context context, String adUnitId) {
    SkipRecord entry = loadEntry(context, adUnitId);
    SkipRecord.Builder builder = new SkipRecord.Builder(adUnitId);
    // Now in epoch milliseconds; it is compared against interval seconds * 1000.
    builder.setLastShowDate(new Date().getTime());
    builder.setIntervalTime(entry.getIntervalTime());
    builder.setPerformSkipCount(0);
    builder.setSkipCount(entry.getSkipCount());
    SlideInDao.update(context, builder.build());
  }

  /**
   * 前回表示してから規定間隔時間を経過したかを確認する.
   *
   * @param context コンテキスト
   * @param adUnitId Ad Unit ID
   * @return 規定間隔時間を経過していれば true を返す
   */
  public static boolean isIntervalElapsed(Context context, String adUnitId) {
    SkipRecord entry = loadEntry(context, adUnitId);
    long now = new Date().getTime();
    // The int product overflows once the interval is above 2147483 seconds. Example: an interval
    // of 60 with the last show 61000 ms ago gives 60000 < 61000, so true. Exactly 60000 ms gives
    // false.
    return entry.getIntervalTime() * 1000 < now - entry.getLastShowDate();
  }

  /**
   * スキップ回数が上限に達しているかを確認する.
   *
   * @param context コンテキスト
   * @param adUnitId Ad Unit ID
   * @return スキップ回数が上限に達していれば true を返す
   */
  public static boolean isSkipLimitReached(Context context, String adUnitId) {
    SkipRecord entry = loadEntry(context, adUnitId);
    // Example: with skipCount 3 this becomes true once three skips have been counted; with
    // skipCount 0 it is always true.
    return entry.getPerformSkipCount() >= entry.getSkipCount();
  }

  private static SkipRecord loadEntry(Context context, String adUnitId) {
    SkipRecord entry = SlideInDao.findByAdUnitId(context, adUnitId);
    return entry;
  }
}
