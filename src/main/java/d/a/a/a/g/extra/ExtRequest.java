/*
 * Serializes ExtParams into the JSON body of an extra-data call and maps replies onto ExtResponse.
 * The body starts from the base class JSON, then idfa, untId, adId, trnId and ext are added.
 */
package d.a.a.a.g.extra;

import android.util.Log;

import ad.request.ApiRequest;
import ad.request.BaseApiParser;
import ad.request.StatusHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtRequest extends BaseApiParser {

  @Override
  public StatusHolder createResponse() {
    return new ExtResponse();
  }

  @Override
  public StatusHolder parse(JSONObject jsonObject) {
    return (ExtResponse) super.parse(jsonObject);
  }

  @Override
  public JSONObject buildRequestJson(ApiRequest apiRequest) {
    JSONObject jsonObject = super.buildRequestJson(apiRequest);
    // Any other ApiRequest type makes this cast throw ClassCastException.
    ExtParams params = (ExtParams) apiRequest;
    // Under org.json a null string removes its key, so unset fields are omitted, while adId is
    // always written.
    try {
      jsonObject.put("idfa", params.getIdfa());
      jsonObject.put("untId", params.getUntId());
      jsonObject.put("adId", params.getAdId());
      jsonObject.put("trnId", params.getTrnId());
      jsonObject.put("ext", params.getExt());
    } catch (JSONException e) {
      // The error is logged and the partly filled JSON is returned.
      Log.e(ExtRequest.class.toString(), e.getMessage());
    }
    return jsonObject;
  }
}
