/*
 * Base parser that fills the shared status fields of any reply and supplies an empty request body
 * for subclasses to extend. The response object itself comes from createResponse.
 */
package ad.request;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApiParser implements ApiParser {

    private StatusHolder parseResponse(final JSONObject jsonResponse) {

        final StatusHolder status = createResponse();
        try {
            if (!jsonResponse.isNull("resultCode")) {
                status.setState(jsonResponse.getInt("resultCode"));
            }

            // The message is the whole reply, pretty-printed with four-space indentation, rather
            // than any single field of it.
            status.setMessage(jsonResponse.toString(4));
            return status;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Subclasses supply the concrete response type
    public StatusHolder createResponse() {
    	throw null;
    }

    @Override
    public StatusHolder parse(final JSONObject jsonResponse) {
        return parseResponse(jsonResponse);
    }

	@Override
	public JSONObject buildRequestJson(final ApiRequest request) {
		// Subclasses start from this empty object and add their own keys.
		return new JSONObject();
	}

}
