/*
 * Bridges the native slide menu to callers: reads the current menu items, replaces them, or resets
 * them, all through the current WebContents. Reads build the reply from
 * WebContents.createSlideMenuItems, not from the config's default arrays, which only decide
 * whether a menu exists. Writes go to WebContents.setSlideMenu and then call updateSlideMenu on
 * the web view when one exists so the shown menu matches. Every failed or empty case answers with
 * notifyWeb, except a missing WebContents in setMenu and resetMenu, which returns false without
 * answering.
 */
package com.fenmero.app.api.slidemenu;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.SlideMenuItem;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.views.AppWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideMenu extends ApiBase {

    private static final String logTag = "Fenmero_" + SlideMenu.class.getSimpleName();

    public SlideMenu(Context context) {
        super(context);

        registerMethod("getCurrentMenu", this::getCurrentMenu);
        registerMethod("setMenu", this::setMenu);
        registerMethod("resetMenu", this::resetMenu);
    }

    private boolean getCurrentMenu(final String requestId, JSONObject args) {
        ContentsConfig config = getCurrentContentsConfig();

        // No config, the native menu turned off, or neither default array set all end here.
        if ((config == null) || !config.nativeSlideMenu || ((config.nativeSlideMenuDefaultImages == null) && (config.nativeSlideMenuDefaultUrls == null))) {
            notifyWeb(requestId);
        } else {
            int iconNum = 1;
            // The longer of the two default arrays decides. For example 3 images and no urls gives
            // 3, while two empty arrays give 0 and fall to notifyWeb below.
            int length = Math.max(config.nativeSlideMenuDefaultImages != null ? config.nativeSlideMenuDefaultImages.length : 0, config.nativeSlideMenuDefaultUrls != null ? config.nativeSlideMenuDefaultUrls.length : 0);

            if (iconNum > length) {
                notifyWeb(requestId);
            } else {
                List<Map<String, String>> items = new ArrayList<>();
                WebContents webContents = getWebContents();

                if (webContents == null) {
                    notifyWeb(requestId);
                } else {
                    SlideMenuItem[] slideMenuItems = webContents.createSlideMenuItems(context);

                    if (slideMenuItems == null) {
                        notifyWeb(requestId);
                    } else {
                        for (SlideMenuItem item : slideMenuItems) {
                            Map<String, String> map = new HashMap<>();

                            // Null fields are omitted, so an item with neither image nor url is
                            // sent as an empty map.
                            if (item.image != null) {
                                map.put("image", item.image);
                            }
                            if (item.url != null) {
                                map.put("url", item.url);
                            }
                            items.add(map);
                        }

                        sendEventWithResult(requestId, items);
                    }
                }
            }
        }

        return true;
    }

    private boolean resetMenu(final String requestId, JSONObject args) {
        WebContents webContents = getWebContents();

        if (webContents == null) {
            // Returns without replying or notifying.
            return false;
        }

        // Null arrays clear the custom menu.
        webContents.setSlideMenu(context, null, null);

        AppWebView webView = getWebView();

        if (webView != null) {
            webView.updateSlideMenu();
        }

        reply(requestId);

        return true;
    }

    private boolean setMenu(final String requestId, JSONObject args) {
        String[] images;
        String[] urls;
        WebContents webContents;

        try {
            JSONArray menu = args.getJSONArray("menu");
            int length = menu.length();

            images = new String[length];
            urls = new String[length];

            // Missing "image" or "url" fields become "" rather than null; for example
            // [{"url":"a"}] gives images [""] and urls ["a"].
            for (int location = 0; location < length; location++) {
                JSONObject object = menu.getJSONObject(location);

                images[location] = object.optString("image", "");
                urls[location] = object.optString("url", "");
            }
        } catch (JSONException e) {
            notifyWeb(requestId);
            return true;
        }

        webContents = getWebContents();

        if (webContents == null) {
            return false;
        }

        // The web view is refreshed only when the new menu was accepted; a rejection gets
        // notifyWeb instead.
        if (webContents.setSlideMenu(context, images, urls)) {
            AppWebView webView = getWebView();

            if (webView != null) {
                webView.updateSlideMenu();
            }
            reply(requestId);
        } else {
            notifyWeb(requestId);
        }

        return true;
    }

}
