package app.frequency;

/**
 * 広告表示頻度を処理する、キャッシュエントリー .<br>
 */
public class CacheEntry {
  /**
   * Ad UnitID(対象となる広告ID).
   */
  private String adUnitId;

  /**
   * 前回表示した時間(ミリ秒).
   */
  private long lastShowDate = 0;

  /**
   * 表示を抑制する間隔時間(秒).
   */
  private int intervalTime = 0;

  /**
   * 抑制を発生させた回数.
   */
  private int performSkipCount = 0;

  /**
   * 抑制する回数.
   */
  private int skipCount = 0;

  /**
   * コンストラクタ.
   *
   * @param builder ビルダー
   */
  private CacheEntry(Builder builder) {
    // Every field is copied from the builder once and no setter exists, so an entry cannot be
    // changed after it is built; the helpers always write a new entry to change a value.
    this.adUnitId = builder.adUnitId;
    // The builder's long defaults to 0, so an entry built without a show time reads as if it was
    // last shown at the epoch, and any positive interval counts as already elapsed.
    this.lastShowDate = builder.lastShowDate;
    // The interval is in seconds while the last show time is in milliseconds; readers must
    // multiply by 1000 before comparing the two.
    this.intervalTime = builder.intervalTime;
    this.performSkipCount = builder.performSkipCount;
    // This count is the limit that the skip counter is compared against; when both are 0, the
    // limit counts as already reached.
    this.skipCount = builder.skipCount;
  }

  /**
   * Ad Unit ID を取得する.
   *
   * @return Ad Unit ID
   */
  public String getAdUnitId() {
    return adUnitId;
  }

  /**
   * 前回表示した時間を取得する(ミリ秒).
   * 
   * @return 前回表示した時間
   */
  public long getLastShowDate() {
    return lastShowDate;
  }

  /**
   * 表示を抑制する間隔時間を取得する(秒).
   *
   * @return 表示を抑制する間隔時間
   */
  public int getIntervalTime() {
    return intervalTime;
  }

  /**
   * 抑制を発生させた回数を取得する.
   *
   * @return 抑制を発生させた回数
   */
  public int getPerformSkipCount() {
    return performSkipCount;
  }

  /**
   * 抑制する回数を取得する.
   *
   * @return 抑制する回数
   */
  public int getSkipCount() {
    return skipCount;
  }

  /**
   * {@link CacheEntry} のビルダー.
   */
  public static class Builder {

    private String adUnitId;
    private long lastShowDate;
    private int intervalTime;
    private int performSkipCount;
    private int skipCount;

    /**
     * コンストラクタ.
     *
     * @param adUnitId 広告ID
     */
    public Builder(String adUnitId) {
      this.adUnitId = adUnitId;
    }

    /**
     * 表示を抑制する間隔時間を指定する.
     *
     * @param intervalTime 表示を抑制する間隔時間(秒)
     * @return ビルダー
     */
    public Builder setIntervalTime(int intervalTime) {
      this.intervalTime = intervalTime;
      return this;
    }

    /**
     * 前回表示した時間(ミリ秒)を指定する.
     *
     * @param lastShowDate 前回表示した時間(ミリ秒)
     * @return ビルダー
     */
    public Builder setLastShowDate(long lastShowDate) {
      this.lastShowDate = lastShowDate;
      return this;
    }

    /**
     * {@link CacheEntry} のインスタンスを出力する.
     *
     * @return {@link CacheEntry} のインスタンス
     */
    public CacheEntry build() {
      return new CacheEntry(this);
    }

    /**
     * 抑制を発生させた回数を指定する.
     *
     * @param performSkipCount 抑制を発生させた回数
     * @return ビルダー
     */
    public Builder setPerformSkipCount(int performSkipCount) {
      this.performSkipCount = performSkipCount;
      return this;
    }

    /**
     * 抑制する回数を指定する.
     *
     * @param skipCount 抑制する回数
     * @return ビルダー
     */
    public Builder setSkipCount(int skipCount) {
      this.skipCount = skipCount;
      return this;
    }
  }
}
