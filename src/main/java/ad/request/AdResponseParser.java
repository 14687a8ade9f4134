/*
 * Turns the ad server's JSON reply into an AdResponse and builds the JSON body of an ad request.
 * parse lets the base parser create the AdResponse via createResponse and fill its status. It then
 * reads the ISP flag, each ad object into an AdPopupInfo, and the network id list. Keys that are
 * absent or JSON null are skipped, which leaves the object's defaults. buildRequestJson extends
 * the base JSON with the AdRequest fields and adds an ext entry only when an infeed ad is present.
 */
package ad.request;

import android.util.Log;

import app.ad.enums.ActionType;
import app.ad.popup.AdPopupInfo;
import app.ad.popup.InfeedAdInfo;
import app.ad.popup.InfeedHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseParser extends BaseApiParser {

	@Override
	public StatusHolder createResponse() {
		return new AdResponse();
	}

	@Override
	public StatusHolder parse(final JSONObject jsonResponse) {
		try {
			// The cast holds because super.parse builds its result through createResponse, which
			// this class overrides to return an AdResponse.
			final AdResponse res = (AdResponse) super.parse(jsonResponse);
			// This list is always set on the response, so getAds gives an empty list rather than
			// null when the reply has no ads key.
			final List<AdPopupInfo> ads = new ArrayList<AdPopupInfo>();
			if (!jsonResponse.isNull("isp")) {
				res.setIspFlag(jsonResponse.getInt("isp"));
			}
			if (!jsonResponse.isNull("ads")) {
				final JSONArray adlist = jsonResponse.getJSONArray("ads");
				// Each array element becomes one AdPopupInfo, appended in array order. A value
				// whose JSON type does not fit, such as non-numeric text for an int key, throws
				// JSONException and aborts the whole parse.
				for (int i = 0; i < adlist.length(); i++) {
					final AdPopupInfo ad = new AdPopupInfo();
					final JSONObject jobj = adlist.getJSONObject(i);
					if (!jobj.isNull("adId")) {
						ad.setId(jobj.getInt("adId"));
					}
					if (!jobj.isNull("acttt")) {
						ad.setActionType(ActionType.fromCode(jobj.getInt("acttt")));
					}
					if (!jobj.isNull("trnId")) {
						ad.setTransactionId(jobj.getString("trnId"));
					}
					if (!jobj.isNull("cttDt")) {
						ad.setBannerUrl(jobj.getString("cttDt"));
					}
					if (!jobj.isNull("ttl")) {
						ad.setTitle(jobj.getString("ttl"));
					}
					if (!jobj.isNull("bdy")) {
						ad.setMessage(jobj.getString("bdy"));
					}
					if (!jobj.isNull("cmpny")) {
						ad.setCompanyName(jobj.getString("cmpny"));
					}
					if (!jobj.isNull("clcUrl")) {
						ad.setClickUrl(jobj.getString("clcUrl"));
					}
					if (!jobj.isNull("rtntn")) {
						ad.setCloseDelay(jobj.getInt("rtntn"));
					}
					if (!jobj.isNull("urlScm")) {
						ad.setTargetUrl(jobj.getString("urlScm"));
					}
					if (!jobj.isNull("rldTm")) {
						ad.setWidth(jobj.getInt("rldTm"));
					}
					if (!jobj.isNull("aprRng")) {
						ad.setHeight(jobj.getInt("aprRng"));
					}
					if (!jobj.isNull("miconUrl")) {
						ad.setIconUrl(jobj.getString("miconUrl"));
					}
					if (!jobj.isNull("mbrUrl")) {
						ad.setImpressionUrl(jobj.getString("mbrUrl"));
					}
					if (!jobj.isNull("btyp")) {
						ad.setDisplayType(jobj.getInt("btyp"));
					}
					if (!jobj.isNull("btxt")) {
						ad.setButtonText(jobj.getString("btxt"));
					}
					if (!jobj.isNull("clcUrl")) {
						ad.setClickUrl(jobj.getString("clcUrl"));
					}
					if (!jobj.isNull("isin")) {
						ad.setPriority(jobj.getInt("isin"));
					}
					if (!jobj.isNull("mMediaId")) {
						ad.setMediaId(jobj.getString("mMediaId"));
					}
					if (!jobj.isNull("ass")) {
						ad.setDisplayDuration(jobj.getInt("ass"));
					}
					ads.add(ad);
				}
			}
			if (!jsonResponse.isNull("ntwmo")) {
				final JSONArray networkMarkupIds = jsonResponse.getJSONArray("ntwmo");
				final List<Integer> nwIds = new ArrayList<Integer>();
				for (int i = 0; i < networkMarkupIds.length(); i++) {
					// Index i always equals the list's current size here, so this appends in
					// order.
					nwIds.add(i, networkMarkupIds.getInt(i));
				}
				res.setNetworkIds(nwIds);
			}
			res.setAds(ads);
			return res;
		} catch (final JSONException e) {
			Log.e(AdResponseParser.class.toString(), e.getMessage());
			return null;
		}
	}

	@Override
	public JSONObject buildRequestJson(final ApiRequest request) {
		final JSONObject json = super.buildRequestJson(request);
		final JSONObject geo = new JSONObject();
		final JSONObject ext = new JSONObject();
		final JSONObject inf = new JSONObject();
		final JSONObject bsz = new JSONObject();
		// The cast needs an AdRequest, and any other ApiRequest type throws ClassCastException
		// before a field is written.
		final AdRequest adr = (AdRequest) request;
		try {
			json.put("idfa", adr.getIdfa());
			json.put("sdkv", adr.getSdkVersion());
			json.put("untId", adr.getUntId());
			json.put("adTp", adr.getAdType());
			json.put("ip", adr.getIp());
			// GeoLocation's default empty strings are sent as-is when no location was set.
			geo.put("lat", adr.getGeo().getLatitude());
			geo.put("lng", adr.getGeo().getLongitude());
			json.put("geo", geo);
			json.put("scrOri", adr.getScreenOrientation());
			json.put("lmt", adr.getLmt());
			json.put("cnnTp", adr.getConnectionType());
			json.put("tst", adr.getTestFlag());

			final InfeedHolder holder = adr.getInfeedHolder();
			// Without a holder or an infeed ad, the request goes out without ext, and both checks
			// return the already filled object.
			if (holder == null) {
				return json;
			}
			final InfeedAdInfo infeed = holder.getInfeedAd();
			if (infeed == null) {
				return json;
			}
			inf.put("bcls", infeed.getBidClass());
			bsz.put("w", infeed.getSize().getWidth());
			bsz.put("h", infeed.getSize().getHeight());
			inf.put("bsz", bsz);
			inf.put("isz", infeed.getInfeedSize());
			inf.put("lo", infeed.getLayout());
			inf.put("ipos", infeed.getPosition());
			ext.put("inf", inf);
			// ext is stored as its string form, so the body carries the infeed data as quoted JSON
			// text rather than as a nested object.
			json.put("ext", ext.toString());

		} catch (final JSONException e) {
			Log.e(AdResponseParser.class.toString(), e.getMessage());
		}
		return json;
	}

}
