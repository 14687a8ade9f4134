/*
 * Turns ConversionParams into the JSON body of a conversion call and maps replies onto
 * ConversionResponse. It starts from the JSON the base class builds, then adds trnId, adId and
 * opt.
 */
package d.a.a.a.g.conversion;

import android.util.Log;

import ad.request.ApiRequest;
import ad.request.BaseApiParser;
import ad.request.StatusHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversionRequest extends BaseApiParser {

  @Override
  public StatusHolder createResponse() {
    return new ConversionResponse();
  }

  @Override
  public StatusHolder parse(JSONObject jsonObject) {
    return (ConversionResponse) super.parse(jsonObject);
  }

  @Override
  public JSONObject buildRequestJson(ApiRequest apiRequest) {
    JSONObject jsonObject = super.buildRequestJson(apiRequest);
    // The cast throws ClassCastException when given any ApiRequest other than ConversionParams.
    ConversionParams params = (ConversionParams) apiRequest;
    // With org.json, putting a null value removes the key, so an unset trnId or opt is left out
    // rather than sent as null.
    try {
      jsonObject.put("trnId", params.getTrnId());
      jsonObject.put("adId", params.getAdId());
      jsonObject.put("opt", params.getOpt());
    } catch (JSONException e) {
      // The error is logged and the JSON built so far is still returned.
      Log.e(ConversionRequest.class.toString(), e.getMessage());
    }

    return jsonObject;
  }
}
