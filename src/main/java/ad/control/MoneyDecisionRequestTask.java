/*
 * Sends one conversion request to the AMD endpoint from a background task. sendRequest builds an
 * AdFetcher from the first ConversionParams with a ConversionRequest parser, starts it with
 * fetchAsync and returns null. As a result, onResult always gets null and logs its debug message
 * without checking a response.
 */
package ad.control;

import android.content.Context;
import android.os.AsyncTask;

import ad.request.AdFetcher;
import ad.request.Endpoint;
import d.a.a.a.g.conversion.ConversionParams;
import d.a.a.a.g.conversion.ConversionRequest;
import d.a.a.a.g.conversion.ConversionResponse;
import ads.util.PolyLogger;

/**
 * 金額決定 (AMD) のリクエストの送信を行う.<br>
 */
final class MoneyDecisionRequestTask
        extends AsyncTask<ConversionParams, Integer, ConversionResponse> {

  final Context context;

  /**
   * コンストラクタ.
   *
   * @param context 　コンテキスト
   */
  MoneyDecisionRequestTask(Context context) {
    super();
    this.context = context;
  }

  @Override
  protected ConversionResponse doInBackground(ConversionParams... params) {
    return sendRequest(params);
  }

  /**
   * リクエストを送信する.
   *
   * @param params パラメータ
   * @return レスポンス
   */
  protected ConversionResponse sendRequest(ConversionParams... params) {
    AdFetcher.Builder builder = new AdFetcher.Builder(context);
    builder.setParams(Endpoint.AMD);
    // Only params[0] is read, so an empty params call throws.
    builder.setListener(params[0]);
    builder.setParser(new ConversionRequest());
    builder.build().fetchAsync();
    // No response from the fetcher reaches this task. The null returned here is what onPostExecute
    // receives.
    return null;
  }

  @Override
  protected void onPostExecute(ConversionResponse response) {
    onResult(response);
  }

  /**
   * リクエストの結果を受け取る.
   *
   * @param response レスポンス
   */
  protected void onResult(ConversionResponse response) {
    super.onPostExecute(response);
    // The resource is looked up by name at run time, and 0 comes back if the string is absent.
    int stringId =
            context.getResources().getIdentifier("success_amount_of_money_decision_request",
                    "string", context.getPackageName());
    PolyLogger.logDebugResource(context, stringId);
  }
}
