/*
 * Opens URLs that the web page requests, either through an ACTION_VIEW intent for whatever app
 * handles the URL, or in an in-app web screen or a Custom Tab. Both paths read "url" from the
 * params and answer ILLEGAL_PARAMETER when it is missing or empty. Each then checks the URL
 * against its own whitelist key and answers WHITELIST_BLOCKED on failure. Otherwise they reply on
 * success or send NOT_FOUND when no activity can be started. Closing a Custom Tab comes back
 * through onActivityResult as an "onWebViewClosed" notice.
 */
package com.fenmero.app.api.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.ui.views.NavigationBarView;
import com.fenmero.app.utilities.UrlUtility;

import java.net.URL;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Launcher extends ApiBase {
    private static final String TAG = "Fenmero_" + Launcher.class.getSimpleName();


    /**
     * Accepts "#" followed by one to six hex digits. Color.parseColor only takes six or eight
     * digits, so a short value such as "#abc" passes this check, fails parsing and leaves the
     * toolbar color unset.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("^#([0-9a-fA-F]{1,6})$");


    public Launcher(Context context) {
        super(context);

        registerMethod("urlScheme", this::openUrlScheme);
        registerMethod("webview", this::openWebview);
    }


    private boolean openUrlScheme(String transactionId, JSONObject params) {
        final String urlString;
        try {
            urlString = params.getString("url");
        } catch (Exception e) {
            sendEvent(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }

        if (TextUtils.isEmpty(urlString)) {
            sendEvent(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }

        // The whitelist is checked against the string exactly as given, before it is parsed into a
        // Uri.
        if (!isWhitelisted(urlString, "fenmero.launcher.urlscheme")) {
            sendEvent(transactionId, "WHITELIST_BLOCKED");
            return true;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

        // Any failure to start the activity, not only a missing handler, is reported as NOT_FOUND.
        try {
            context.startActivity(intent);
            reply(transactionId);
        } catch (Exception e) {
            sendEvent(transactionId, "NOT_FOUND");
        }

        return true;
    }


    private boolean openWebview(String transactionId, JSONObject params) {
        final WebView webView = getWebView();

        String urlString;
        try {
            urlString = params.getString("url");

            // A relative URL is resolved against the page currently shown, so "c.html" from a page
            // at ".../a/b.html" becomes ".../a/c.html". With no WebView the URL stays relative. A
            // WebView with no current URL makes the URL constructor throw, which ends as
            // ILLEGAL_PARAMETER.
            if (!UrlUtility.isAbsoluteUrl(urlString) && null != webView) {
                final URL currentUrl = new URL(webView.getUrl());
                urlString = new URL(currentUrl, urlString).toString();
            }
        } catch (Exception e) {
            sendEvent(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }

        if (TextUtils.isEmpty(urlString)) {
            sendEvent(transactionId, "ILLEGAL_PARAMETER");
            return true;
        }

        if (!isWhitelisted(urlString, "fenmero.launcher.webview")) {
            sendEvent(transactionId, "WHITELIST_BLOCKED");
            return true;
        }


        // "withoutToolbar" overrides everything else. Otherwise only the exact string "top" gives
        // TOP, and any other value, or none, gives BOTTOM.
        final NavigationBarView.ToolbarPosition toolbarPosition = params.optBoolean("withoutToolbar", false) ?
                NavigationBarView.ToolbarPosition.NONE : "top".equals(params.optString("toolbarPosition", "bottom")) ?
                NavigationBarView.ToolbarPosition.TOP : NavigationBarView.ToolbarPosition.BOTTOM;

        final String toolbarColorString = params.optString("toolbarColor", "");
        // -1 marks "no color" and is replaced only when the string both matches the pattern and
        // parses.
        int color = -1;
        if (HEX_COLOR_PATTERN.matcher(toolbarColorString).matches()) {
            try {
                color = Color.parseColor(toolbarColorString);
            } catch (IllegalArgumentException e) {
                color = -1;
            }
        }


        final Object injectionScript = params.opt("injectionScript");

        // デフォルトのブラウザを使う
        if (params.optBoolean("chromeTab")) {
            // This branch ignores the toolbar, color and script options. Request code 100 lets
            // onActivityResult tell the page when the tab is closed.
            final CustomTabsIntent customTabsIntent =
                    new CustomTabsIntent.Builder().build();

            customTabsIntent.intent.setData(Uri.parse(urlString));
            startActivityForResult(customTabsIntent.intent, 100);
            reply(transactionId);
            return true;
        }


        // The in-app screen is addressed by class name, and that activity reads launchMode and the
        // other extras.
        final Intent intent = new Intent();
        intent.setClassName(context, "com.fenmero.app.ui.activities.LauncherActivity");

        intent.putExtra("launchMode", 1);
        intent.putExtra("url", urlString);
        intent.putExtra("toolbarPosition", toolbarPosition.value);
        if (-1 != color) {
            intent.putExtra("toolbarColor", color);
        }

        if (injectionScript instanceof String) {
            intent.putExtra("injectionScript", (String) injectionScript);
        }

        // The object form is copied key by key into a Bundle of strings, so values of any JSON
        // type arrive as their string form.
        if (injectionScript instanceof JSONObject) {
            final Bundle bundle = new Bundle();
            JSONObject object = (JSONObject) injectionScript;

            for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = object.optString(key);
                if (null == value) {
                    continue;
                }
                bundle.putString(key, value);
            }
            intent.putExtra("injectionScriptPatterns", bundle);
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            sendEvent(transactionId, "NOT_FOUND");
            return true;
        }

        reply(transactionId);
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100, used by the Custom Tab branch, is handled. The result code and
        // data are ignored, so any return from the tab counts as a close.
        switch (requestCode) {
            case 100: {
                notifyWebWithData("onWebViewClosed", null);
                break;
            }
        }
    }

}
