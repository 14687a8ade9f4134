package app.ads.sdk.core.request.params;

import ad.request.ApiRequest;

/**
 * Request whose values travel in the URL: JsonPostTask sends it as a GET with this query string
 * appended, instead of a JSON POST body.
 */
public interface PostParams extends ApiRequest {

	/**
	 * Everything the request sends has to be in this string, because the GET carries no body.
	 */
	String getQueryString();
}
