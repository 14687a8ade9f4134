/*
 * Contract that pairs building a request body with parsing a reply into a StatusHolder.
 */
package ad.request;

import org.json.JSONObject;

public interface ApiParser {

    public StatusHolder parse(JSONObject jobj);
    public JSONObject buildRequestJson(ApiRequest request);

}
