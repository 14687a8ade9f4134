/*
 * Runs one impression request on a background thread. doInBackground hands off to sendRequest,
 * which builds an AdFetcher for the IMP endpoint with an ExtRequest parser, calls fetch and casts
 * the result to ExtResponse. onPostExecute then passes that result to onResult, which logs it.
 */
package ad.control;

import android.content.Context;
import android.os.AsyncTask;

import app.ad.enums.ResultCode;
import ad.request.AdFetcher;
import ad.request.Endpoint;
import ad.request.StatusHolder;
import d.a.a.a.g.extra.ExtParams;
import d.a.a.a.g.extra.ExtRequest;
import d.a.a.a.g.extra.ExtResponse;
import ads.util.PolyLogger;

/**
 * Imp のリクエストタスク.<br>
 */
final class ImpressionRequestTask
    extends AsyncTask<ExtParams, Integer, ExtResponse> {

  final Context context;

  /**
   * コンストラクタ.
   * 
   * @param context 　コンテキスト
   */
  ImpressionRequestTask(Context context) {
    super();
    this.context = context;
  }

  @Override
  protected ExtResponse doInBackground(ExtParams... params) {
    return (sendRequest(params));
  }

  /**
   * リクエストを送信する.
   *
   * @param params パラメータ
   * @return レスポンス
   */
  protected ExtResponse sendRequest(ExtParams... params) {
    AdFetcher.Builder builder = new AdFetcher.Builder(context);
    builder.setParams(Endpoint.IMP);
    // Only params[0] is read, so calling execute with no params throws
    // ArrayIndexOutOfBoundsException.
    builder.setListener(params[0]);
    builder.setParser(new ExtRequest());
    AdFetcher fetcher = builder.build();
    StatusHolder response = null;
    try {
      response = fetcher.fetch();
    }
    catch (Exception e) {
      PolyLogger.logError(context, e.getMessage());
    }
    return (ExtResponse) response;
  }

  @Override
  protected void onPostExecute(ExtResponse response) {
    onResult(response);
  }

  /**
   * リクエストの結果を受け取る.
   *
   * @param response レスポンス
   */
  protected void onResult(ExtResponse response) {
    super.onPostExecute(response);
    PolyLogger.logResponse(context, response);
    // A null response, from a failed or thrown fetch, or a non-NORMAL state stops here after the
    // response log, so the success debug line is written only for a normal result.
    if (response == null) {
      return;
    }
    else if (!ResultCode.NORMAL.isCode(response.getState())) {
      return;
    }
    // The message is found by resource name at run time; getIdentifier yields 0 when no such
    // string exists.
    int stringId =
        context.getResources().getIdentifier("success_imp_request",
            "string", context.getPackageName());
    PolyLogger.logDebugResource(context, stringId);
  }
}
