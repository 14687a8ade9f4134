/*
 * Sends one video-complete request to the VC endpoint from a background task. sendRequest builds
 * an AdFetcher from the first TptParams with a TptRequest parser, starts it with fetchAsync and
 * returns null. onResult therefore logs its debug message with no response to inspect.
 */
package ad.control;

import android.content.Context;
import android.os.AsyncTask;

import ad.request.AdFetcher;
import ad.request.Endpoint;
import d.a.a.a.g.tpt.TptParams;
import d.a.a.a.g.tpt.TptRequest;
import d.a.a.a.g.tpt.TptResponse;
import ads.util.PolyLogger;

/**
 * 動画再生完了 (VC) のリクエストの送信を行う.<br>
 */
final class VideoCompleteRequestTask
        extends AsyncTask<TptParams, Integer, TptResponse> {

  final Context context;

  /**
   * コンストラクタ.
   *
   * @param context 　コンテキスト
   */
  VideoCompleteRequestTask(Context context) {
    super();
    this.context = context;
  }

  @Override
  protected TptResponse doInBackground(TptParams... params) {
    return sendRequest(params);
  }

  /**
   * リクエストを送信する.
   *
   * @param params パラメータ
   * @return レスポンス
   */
  protected TptResponse sendRequest(TptParams... params) {
    AdFetcher.Builder builder = new AdFetcher.Builder(context);
    builder.setParams(Endpoint.VC);
    // Only params[0] is used; calling with no params throws.
    builder.setListener(params[0]);
    builder.setParser(new TptRequest());
    builder.build().fetchAsync();
    // The fetcher's outcome is not passed back, and onPostExecute always gets this null.
    return null;
  }

  @Override
  protected void onPostExecute(TptResponse response) {
    onResult(response);
  }

  /**
   * リクエストの結果を受け取る.
   *
   * @param response レスポンス
   */
  protected void onResult(TptResponse response) {
    super.onPostExecute(response);
    // The string is looked up by name at run time; a missing resource gives 0.
    int stringId =
            context.getResources().getIdentifier("success_video_complete_request",
                    "string", context.getPackageName());
    PolyLogger.logDebugResource(context, stringId);
  }
}
