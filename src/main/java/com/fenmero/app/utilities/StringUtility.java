package com.fenmero.app.utilities;

import org.json.JSONException;
import org.json.JSONTokener;

public final class StringUtility {

    /**
     * Decodes the JSON text that WebView.evaluateJavascript hands back for a string value:
     * "\"abc\\\"d\"" gives abc"d. Any other value, such as an object, a number or "null", is
     * returned as it is, and so is null.
     */
    public static String unquote(String value) {
        if (null == value) {
            return null;
        }
        try {
            // nextValue reads one value and ignores what follows it, so "\"a\" x" gives a.
            Object decoded = new JSONTokener(value).nextValue();
            if (decoded instanceof String) {
                return (String) decoded;
            }
        } catch (JSONException e) {
        }
        // Malformed text, such as an unclosed quote, and any value that decodes to something other
        // than a string end here and come back unchanged.
        return value;
    }

    /**
     * Removes one pair of surrounding double quotes, the form in which Android reports a Wi-Fi
     * name that decodes as UTF-8: "\"Home\"" gives Home. Other values, and null, are returned
     * unchanged.
     */
    public static String normalize(String value) {
        // The length check keeps out a lone "\"", which passes both other checks and would make
        // substring(1, 0) throw.
        if (null != value && 2 <= value.length() && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
