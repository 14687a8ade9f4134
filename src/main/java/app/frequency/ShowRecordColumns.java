package app.frequency;

/**
 * 広告表示頻度を処理する、キャッシュエントリーのカラム名定数 .<br>
 */
public interface ShowRecordColumns {

  /**
   * カラム名の配列.
   */
  String[] COLUMNS = {
      "_id" // プライマリキー
      , "ad_unit_id" // 広告ID
      , "last_show_date" // 前回表示した時間(ミリ秒)
      , "interval_time" // 表示を抑制する間隔時間(秒)
      , "perform_skip_count" // スキップを実行させた回数
      , "skip_count" // スキップする回数
  };
}
