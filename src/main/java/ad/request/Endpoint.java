/*
 * Maps each API call to its path. getUrl prefixes the HTTPS or HTTP API base and passes the result
 * through UrlCompat.toCompatibleUrl, so AD with SSL gives the HTTPS base plus /ad/request.
 */
package ad.request;

import ads.panel.UrlCompat;

public enum Endpoint {

	INIT("/init"),
	DETECT("/init/detect"),
	AD("/ad/request"),
	IMP("/measure/imp"),
	CLICK("/measure/click"),
	VC("/measure/vc"),
	AMD("/measure/amd");

	private String path;

	Endpoint(String path) {
		this.path = path;
	}

	public final String getUrl(final boolean useSsl) {
		return UrlCompat.toCompatibleUrl(new StringBuilder(useSsl ? "https://adserver.example/api" : "http://adserver.example/api").append(path).toString());
	}
}
