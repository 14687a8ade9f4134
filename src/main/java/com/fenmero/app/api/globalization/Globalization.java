/*
 * Reads locale facts or today's date from the JVM defaults and answers JavaScript-side calls
 * registered by name with ApiBase. Each handler ignores its arguments, catches any exception as a
 * null value and hands the result to sendResult. sendResult picks between a success payload and an
 * error.
 */
package com.fenmero.app.api.globalization;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.api.core.ApiBase;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class Globalization extends ApiBase {
    public Globalization(Context context) {
        super(context);
        registerMethod("getPreferredLanguage", (callbackId, args) ->
                Globalization.this.getPreferredLanguage(callbackId, args));
        registerMethod("getLocaleName", (callbackId, args) ->
                Globalization.this.getLocaleName(callbackId, args));
        registerMethod("getCountry", (callbackId, args) ->
                Globalization.this.getCountry(callbackId, args));
        registerMethod("dateToString", (callbackId, args) ->
                Globalization.this.dateToString(callbackId, args));
    }

    /**
     * DateFormat.getDateInstance() uses the default style and default locale, so the output's form
     * follows the device locale.
     */
    private boolean dateToString(String callbackId, JSONObject jsonObject) {
        String dateToString = null;
        try {
            dateToString = DateFormat.getDateInstance().format(new Date());
        } catch (Exception e) {
            dateToString = null;
        }
        sendResult(callbackId, dateToString);
        return true;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a failed lookup and an empty value both
     * take the "UNKNOWN_ERROR" path. A success is wrapped as {"value": value}.
     */
    private void sendResult(String callbackId, String value) {

        if (!TextUtils.isEmpty(value)) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("value", value);
            sendEventWithResult(callbackId, result);
        } else {
            sendEvent(callbackId, "UNKNOWN_ERROR");
        }
    }

    private boolean getCountry(String callbackId, JSONObject jsonObject) {
        String country = null;
        try {
            // A language-only locale such as new Locale("en") has country "", which sendResult
            // reports as an error rather than an empty success.
            country = Locale.getDefault().getCountry();
        } catch (Exception e) {
            country = null;
        }
        sendResult(callbackId, country);
        return true;
    }

    private boolean getLocaleName(String callbackId, JSONObject jsonObject) {
        String localeName = null;

        try {
            // Gives the language and region joined by an underscore, for example "en_US".
            localeName = Locale.getDefault().toString();
        } catch (Exception e) {
            localeName = null;
        }
        sendResult(callbackId, localeName);
        return true;
    }

    private boolean getPreferredLanguage(String callbackId, JSONObject jsonObject) {
        String preferredLanguage = null;
        try {
            // Passing Locale.US names the language in English, so fr_FR yields "French" rather
            // than "français".
            preferredLanguage = Locale.getDefault().getDisplayLanguage(Locale.US);
        } catch (Exception e) {
            preferredLanguage = null;
        }
        sendResult(callbackId, preferredLanguage);
        return true;
    }
}
