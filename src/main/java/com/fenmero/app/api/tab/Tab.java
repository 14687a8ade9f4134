/*
 * Exposes "setBadge" and "changeTabImage", forwarding their arguments to the current WebContents.
 * Each handler first fetches the WebContents. When it exists, the handler forwards the call,
 * replies and returns true. When it is null, the handler returns false without replying.
 */
package com.fenmero.app.api.tab;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.WebContents;

import org.json.JSONObject;

/**
 * The api class representing the tab module.
 */
public class Tab extends ApiBase {

    private final static String logTag = "Fenmero_" + Tab.class.getSimpleName();

    public Tab(Context context) {
        super(context);

        registerMethod("setBadge", (name, args) -> setBadge(name, args));
        registerMethod("changeTabImage", (name, args) -> changeTabImage(name, args));
    }

    private boolean setBadge(String name, JSONObject args) {
        // A missing "tab" or "num" becomes -1 and is forwarded unchanged, without validation.
        int tab = args.optInt("tab", -1);
        int num = args.optInt("num", -1);
        WebContents webContents = getWebContents();
        if (webContents != null) {
            webContents.sendTabBadge(context, tab, num);
            reply(name);
            return true;
        }
        return false;
    }

    private boolean changeTabImage(String name, JSONObject args) {
        // optString gives an empty string when "folder" is absent, and that value is still sent.
        String folder = args.optString("folder");
        WebContents webContents = getWebContents();
        if (webContents != null) {
            webContents.sendTabFolder(context, folder);
            reply(name);
            return true;
        }
        return false;
    }
}
