/*
 * Builds the JSON body of the init call from InitParams and reads the init reply into
 * InitResponse. Parsing fills the url schemes, the auaf flag and a list of AdSettings from the
 * adns array. A JSONException in either direction makes the method return null instead of a
 * partial object, so callers must handle null.
 */
package d.a.a.a.g.init;

import android.util.Log;

import ad.request.ApiRequest;
import ad.request.BaseApiParser;
import ad.request.StatusHolder;
import app.ad.creative.AdSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest extends BaseApiParser {

  @Override
  public StatusHolder createResponse() {
    return new InitResponse();
  }

  @Override
  public StatusHolder parse(JSONObject jsonObject) {
    try {
      // The cast throws ClassCastException if the base parse yields a StatusHolder other than
      // InitResponse.
      InitResponse initResponse = (InitResponse)super.parse(jsonObject);
      List<String> schemes = new ArrayList<>();
      // isNull is true both for a missing key and for JSON null, so an absent section leaves its
      // list getter at null and auaf at 0.
      if (!jsonObject.isNull("urlScm")) {
        JSONArray jsonArray = jsonObject.getJSONArray("urlScm");
        for (int i = 0; i < jsonArray.length(); i++) {
          // Index i always equals the list size here, so add(i, ...) appends in order; for example
          // ["a","b"] becomes [a, b].
          schemes.add(i, jsonArray.getString(i));
        }
        initResponse.setUrlSchemes(schemes);
      }
      if (!jsonObject.isNull("auaf")) {
        initResponse.setAuaf(jsonObject.getInt("auaf"));
      }
      if (!jsonObject.isNull("adns")) {
        JSONArray adnsArray = jsonObject.getJSONArray("adns");
        List<AdSettings> adSettings = new ArrayList<>();
        for (int i = 0; i < adnsArray.length(); i++) {
          AdSettings adSetting = new AdSettings();
          // getJSONObject throws if an element is not an object, which aborts the whole parse and
          // returns null.
          JSONObject adSettingJson = adnsArray.getJSONObject(i);
          // Each of the four keys is optional; a missing one leaves that AdSettings property as
          // the default constructor set it.
          if (!adSettingJson.isNull("adnId")) {
            adSetting.setType(adSettingJson.getInt("adnId"));
          }
          if (!adSettingJson.isNull("medId")) {
            adSetting.setPlacementId(adSettingJson.getString("medId"));
          }
          if (!adSettingJson.isNull("untId")) {
            adSetting.setLabel(adSettingJson.getString("untId"));
          }
          if (!adSettingJson.isNull("status")) {
            // The reply's status is stored through setAutoClose, just as untId is stored through
            // setLabel above.
            adSetting.setAutoClose(adSettingJson.getInt("status"));
          }
          adSettings.add(i, adSetting);
        }
        initResponse.setAdns(adSettings);
      }
      return initResponse;
    } catch (JSONException e) {
      // Any type mismatch, such as a string where an int or array is expected, ends here and
      // discards everything parsed so far.
      Log.e(InitRequest.class.toString(), e.getMessage());
      return null;
    }
  }

  @Override
  public JSONObject buildRequestJson(ApiRequest apiRequest) {
    JSONObject jsonObject = super.buildRequestJson(apiRequest);
    JSONObject jsonObject2 = new JSONObject();
    JSONObject jsonObject3 = new JSONObject();
    JSONObject jsonObject4 = new JSONObject();
    InitParams params = (InitParams) apiRequest;
    try {
      jsonObject.put("idfa", params.getIdfa());
      jsonObject.put("sdkv", params.getSdkv());
      jsonObject.put("os", params.getOs());
      jsonObject.put("osv", params.getOsv());
      jsonObject.put("untId", params.getUntId());
      // getDisplay, getDevice and getApp are dereferenced without checks; a null one throws
      // NullPointerException, which this catch does not handle.
      jsonObject2.put("w", params.getDisplay().getWidth());
      jsonObject2.put("h", params.getDisplay().getHeight());
      // The body nests three objects: disp holds w and h, dvc holds mkr, name, hardv and lang, and
      // app holds bunId and appv.
      jsonObject.put("disp", jsonObject2);
      jsonObject3.put("mkr", params.getDevice().getHeadline());
      jsonObject3.put("name", params.getDevice().getBody());
      jsonObject3.put("hardv", params.getDevice().getImageUrl());
      jsonObject3.put("lang", params.getDevice().getCtaText());
      jsonObject.put("dvc", jsonObject3);
      jsonObject4.put("bunId", params.getApp().getLandingUrl());
      jsonObject4.put("appv", params.getApp().getTrackingUrl());
      jsonObject.put("app", jsonObject4);
      jsonObject.put("car", params.getCar());
    } catch (JSONException e) {
      Log.e(InitRequest.class.toString(), e.getMessage());
      // Returns null instead of the partly built JSON, so the caller gets no body at all.
      return null;
    }
    return jsonObject;
  }
}
