/*
 * Fixed web strings, a mix of URLs and content-type settings, each with a Uri conversion.
 */
package app.ad.enums;

import android.net.Uri;

/**
 * Webリソース
 */
public enum WebResource {

    OFFLINE_AD_URL("https://ad.sdkvendor.example/off/android.html"),
    INFO_ICON_URL("https://www.sdkvendor.example/privacy.html"),
    MIME_TYPE("text/html; charset=utf-8"),
    CHARACTER_SET("utf-8");

    private String value;

    WebResource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The result is a usable link only for the URL constants; parsing the MIME type or charset
     * string yields no meaningful Uri.
     */
    public Uri toUri() {
        return Uri.parse(this.getValue());
    }

}
