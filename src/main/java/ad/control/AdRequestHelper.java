package ad.control;

import android.content.Context;
import android.os.AsyncTask;

import app.ad.enums.VideoProgress;
import app.ad.popup.AdPopupInfo;
import d.a.a.a.g.conversion.ConversionParams;
import d.a.a.a.g.extra.ExtParams;
import d.a.a.a.g.tpt.TptParams;
import ads.util.NetworkUtil;
import ads.util.PreferenceStore;

/**
 * 広告リクエスト用ヘルパー .<br>
 */
public class AdRequestHelper {

  /**
   * Conversion のリクエストを行う.<br>
   * 
   * @param context コンテキスト
   * @param popup 広告ポップアップ
   */
  public static void requestMoneyDecision(Context context, AdPopupInfo popup) {
    // With no network connection the request is dropped silently; it is not queued for later.
    if (!NetworkUtil.isNetworkConnected(context)) {
      return;
    }
    if (popup == null) {
      return;
    }
    // The thread pool executor lets these tasks run in parallel instead of one after another on
    // the serial default. The trailing nulls are extra params that the task ignores.
    new MoneyDecisionRequestTask(context).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
            , toMoneyDecisionRequest(popup), null, null);
  }

  /**
   * TPT のリクエストを行う.<br>
   *
   * @param context コンテキスト
   * @param popup 広告ポップアップ
   * @param progress 動画再生進捗
   */
  public static void requestVideoComplete(Context context, AdPopupInfo popup, VideoProgress progress) {
    if (!NetworkUtil.isNetworkConnected(context)) {
      return;
    }
    if (popup == null) {
      return;
    }
    if (progress == null) {
      return;
    }
    // The thread pool executor lets these tasks run in parallel instead of one after another on
    // the serial default. The trailing nulls are extra params that the task ignores.
    new VideoCompleteRequestTask(context).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
            , toVideoCompleteRequest(popup, progress), null, null);
  }

  /**
   * Imp のリクエストを行う.<br>
   * 
   * @param context コンテキスト
   * @param untId ユニットID
   * @param popup 広告ポップアップ
   */
  public static void requestImpression(Context context, String untId, AdPopupInfo popup) {
    if (!NetworkUtil.isNetworkConnected(context)) {
      return;
    }
    if (popup == null) {
      return;
    }
    // The thread pool executor lets these tasks run in parallel instead of one after another on
    // the serial default. The trailing nulls are extra params that the task ignores.
    new ImpressionRequestTask(context).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
            , buildImpressionRequest(context, untId, popup), null, null);
  }

  /**
   * ConversionParams の作成を行う.<br>
   *
   * @param popup 広告ポップアップ
   * @return リクエスト
   */
  private static ConversionParams toMoneyDecisionRequest(AdPopupInfo popup) {
    ConversionParams.ConversionParamsBuilder builder =
        new ConversionParams.ConversionParamsBuilder();
    // The TrnId field is filled from the popup's tracking URL.
    builder.setTrnId(popup.getTransactionId());
    builder.setAdId(popup.getId());
    // The optional field is always sent empty.
    builder.setOpt(null);
    return builder.build();
  }

  /**
   * TptParams の作成を行う.<br>
   *
   * @param popup 広告ポップアップ
   * @param progress 動画再生進捗
   * @return リクエスト
   */
  private static TptParams toVideoCompleteRequest(AdPopupInfo popup, VideoProgress progress) {
    TptParams.TptParamsBuilder builder =
            new TptParams.TptParamsBuilder();
    builder.setTrnId(popup.getTransactionId());
    builder.setTpt(progress);
    return builder.build();
  }

  /**
   * ExtParams の作成を行う.<br>
   *
   * @param context コンテキスト
   * @param untId ユニットID
   * @param popup 広告ポップアップ
   * @return リクエスト
   */
  private static ExtParams buildImpressionRequest(Context context, String untId, AdPopupInfo popup) {
    // The resource is looked up by name at run time; an id of 0 means the resource was not found.
    int idfaKey = context.getResources().getIdentifier(
        "pref_key_idfa", "string", context.getPackageName());
    ExtParams.ExtParamsBuilder builder =
        new ExtParams.ExtParamsBuilder();
    builder.setIdfa(PreferenceStore.getStringPref(context, idfaKey));
    builder.setUntId(untId);
    builder.setAdId(popup.getId());
    builder.setTrnId(popup.getTransactionId());
    return builder.build();
  }
}
