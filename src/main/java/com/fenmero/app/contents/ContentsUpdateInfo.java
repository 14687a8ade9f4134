/*
 * Parses an update-description JSON string into final fields: build UUID, latest version, contents
 * URL, force, silent and encrypted flags, and a key. Missing keys take defaults: null strings,
 * version 0 and false flags. An unparsable string leaves every field at those defaults instead of
 * throwing. Locals collect the values so that each final field is assigned exactly once after the
 * try block.
 */
package com.fenmero.app.contents;

import org.json.JSONException;
import org.json.JSONObject;

final class ContentsUpdateInfo {
	private static final String logTag = "Fenmero_" + ContentsUpdateInfo.class.getSimpleName();
	
	final String buildUuid;
	final long latestVersion;
	final String contentsUrl;
	final boolean forceUpdate;
	final boolean silentUpdate;
	final boolean encrypted;
	final String encryptKey;
	
	ContentsUpdateInfo(String jsonString) {
		
		String buildUuid = null;
		long latestVersion = 0;
		String contentsUrl = null;
		boolean forceUpdate = false;
		boolean silentUpdate = false;
		boolean encrypted = false;
		String encryptKey = null;
		
		try {
			JSONObject result = new JSONObject(jsonString);
			buildUuid = result.optString("BuildUuid", null);
			latestVersion = result.optLong("LatestVersion", 0L);
			contentsUrl = result.optString("ContentsUrl", null);
			forceUpdate = result.optBoolean("ForceUpdate", false);
			silentUpdate = result.optBoolean("SilentUpdate", false);
			encrypted = result.optBoolean("Encrypted", false);
			encryptKey = result.optString("EncryptKey", null);
		} catch (JSONException e) {
		}
		
		this.buildUuid = buildUuid;
		this.latestVersion = latestVersion;
		this.contentsUrl = contentsUrl;
		this.forceUpdate = forceUpdate;
		this.silentUpdate = silentUpdate;
		this.encrypted = encrypted;
		this.encryptKey = encryptKey;
	}
}
