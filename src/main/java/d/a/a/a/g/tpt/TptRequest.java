/*
 * Serializes TptParams into the tpt call body and maps replies onto TptResponse. It adds trnId and
 * the VideoProgress code to the base class JSON.
 */
package d.a.a.a.g.tpt;

import android.util.Log;

import ad.request.ApiRequest;
import ad.request.BaseApiParser;
import ad.request.StatusHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class TptRequest extends BaseApiParser {

  @Override
  public StatusHolder createResponse() {
    return new TptResponse();
  }

  @Override
  public StatusHolder parse(JSONObject jsonObject) {
    return (TptResponse)super.parse(jsonObject);
  }

  @Override
  public JSONObject buildRequestJson(ApiRequest apiRequest) {
    JSONObject jsonObject = super.buildRequestJson(apiRequest);
    TptParams params = (TptParams)apiRequest;
    try {
      jsonObject.put("trnId", params.getTrnId());
      // A null tpt throws NullPointerException here, which the JSONException catch does not
      // handle.
      jsonObject.put("tpt", params.getTpt().getCode());
    } catch (JSONException e) {
      // The error is logged and the JSON built so far is returned.
      Log.e(TptRequest.class.toString(), e.getMessage());
    }
    return jsonObject;
  }
}
