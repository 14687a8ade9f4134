/*
 * Exposes script-callable "show" and "hide" methods that control the splash screen by starting
 * SplashScreenActivity with an action-tagged intent. Both handlers start the activity, reply with
 * the method name and return true. "show" also passes a timeout and any portrait or landscape
 * image URIs it can resolve.
 */
package com.fenmero.app.api.splashscreen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.activities.SplashScreenActivity;

import org.json.JSONObject;

/**
 * The api class representing splashscreen module.
 */

public class SplashScreen extends ApiBase {

    private final static String logTag = "Fenmero_" + SplashScreen.class.getSimpleName();

    public SplashScreen(Context context) {
        super(context);

        // Each handler is keyed by the method name it answers to, and that same name is passed
        // back through reply.
        registerMethod("show", (name, args) -> show(name, args));
        registerMethod("hide", (name, args) -> hide(name, args));
    }

    private boolean show(String name, JSONObject args) {
        String portraitImage = args.optString("portrait");
        String landscapeImage = args.optString("landscape");
        // When no timeout is given, -1 is used, and the TIMEOUT extra is always set.
        long timeout = args.optLong("timeout", -1);

        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setAction(".ACTION_SHOW");
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TIMEOUT", timeout);

        WebContents webContents = getWebContents();
        Uri portraitUri = resolveUri(portraitImage);
        // An image URI extra is added only when resolveUri returns non-null, so the activity can
        // receive one orientation's image without the other.
        if (portraitUri != null) {
            intent.putExtra("PORTRAIT_IMAGE_URI", portraitUri);
        }

        Uri landscapeUri = resolveUri(landscapeImage);
        if (landscapeUri != null) {
            intent.putExtra("LANDSCAPE_IMAGE_URI", landscapeUri);
        }

        context.startActivity(intent);
        reply(name);
        return true;
    }

    private boolean hide(String name, JSONObject args) {
        // Arguments are ignored here; the action alone tells the activity to close.
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setAction(".ACTION_HIDE");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        reply(name);
        return true;
    }

}
