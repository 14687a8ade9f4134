/*
 * Serializes UrlListParams into the url-list call body and maps replies onto UrlListResponse. Each
 * AdStatusInfo becomes one object in the rslt array.
 */
package d.a.a.a.g.urllist;

import android.util.Log;

import ad.request.ApiRequest;
import ad.request.BaseApiParser;
import ad.request.StatusHolder;
import app.ad.status.AdStatusInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlListRequest extends BaseApiParser {
  @Override
  public StatusHolder createResponse() {
    return new UrlListResponse();
  }

  @Override
  public StatusHolder parse(JSONObject jsonObject) {
    return (UrlListResponse) super.parse(jsonObject);
  }

  @Override
  public JSONObject buildRequestJson(ApiRequest apiRequest) {
    JSONObject jsonObject = super.buildRequestJson(apiRequest);
    JSONArray jsonArray = new JSONArray();
    UrlListParams params = (UrlListParams) apiRequest;
    try {
      jsonObject.put("idfa", params.getIdfa());
      // The entries list must be non-null, since a null list throws NullPointerException outside
      // the catch. An empty list still writes an empty rslt array.
      for (AdStatusInfo info : params.getUrlEntries()) {
        JSONObject jsonObject2 = new JSONObject();
        // Each entry maps its message to urlScm and its code to ins; for example, two entries give
        // rslt two objects in list order.
        jsonObject2.put("urlScm", info.getMessage());
        jsonObject2.put("ins", info.getCode());
        jsonArray.put(jsonObject2);
      }
      jsonObject.put("rslt", jsonArray);
    } catch (JSONException e) {
      // The JSON is returned without rslt, since the array is put only after the loop completes.
      Log.e(UrlListRequest.class.toString(), e.getMessage());
    }
    return jsonObject;
  }
}
