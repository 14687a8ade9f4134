/*
 * Reads a whole file as text or as a base64 data URL on a background thread and delivers the
 * outcome through emit events rather than a reply on the callback id. readAsText and readAsDataURL
 * only pick the mode string passed to readFile; path errors are still answered at once with
 * ENCODING_ERR or NOT_FOUND_ERR before any thread starts.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class FileReader extends FileSystemBase {
    public FileReader(Context context) {
        super(context);

        registerMethod("readAsText", (callbackId, args) -> readAsText(callbackId, args));
        registerMethod("readAsDataURL", (callbackId, args) -> readAsDataURL(callbackId, args));
    }

    private boolean readAsDataURL(final String callbackId, final JSONObject args) {
        return readFile(callbackId, args, "readAsDataURL");
    }

    private boolean readFile(final String callbackId, final JSONObject args, final String readAsFunction) {
        final File file;
        try {
            String path = args.getString("fullPath");
            String appPath = UrlUtility.toLocalPath(path);
            if (TextUtils.isEmpty(appPath))
                throw new Exception();

            file = new File(appPath);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        if (!file.exists()) {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
            return true;
        }

        // Events go out in order: onLoadStart, then onLoad with target.result or onLoadError, and
        // always a final onLoadEnd whose result is the loaded string, or "" after an error.
        new Thread() {
            @Override
            public void run() {
                emit("onLoadStart", true);

                String result = "";
                try (FileInputStream fis = new FileInputStream(file)) {

                    byte[] bytes = new byte[fis.available()];
                    //noinspection ResultOfMethodCallIgnored
                    fis.read(bytes);
                    if (readAsFunction.equals("readAsText")) {
                        // Text decoding uses the platform default charset.
                        result = new String(bytes);
                    } else {
                        result = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        // The MIME type in the prefix is text/plain whatever the file holds;
                        // NO_WRAP keeps the base64 on a single line.
                        result = "data:text/plain;base64," + result;
                    }

                    HashMap<String, Object> event = new HashMap<>();
                    HashMap<String, String> target = new HashMap<>();
                    target.put("result", result);

                    event.put("target", target);

                    emit("onLoad", event);
                } catch (Exception e) {
                    emit("onLoadError", true);
                    result = "";
                }

                HashMap<String, Object> event = new HashMap<>();
                HashMap<String, String> target = new HashMap<>();
                target.put("result", result);

                event.put("target", target);

                emit("onLoadEnd", event);

            }
        }.start();
        // Returns before the thread finishes, so callers learn the result only from the emitted
        // events.
        return true;
    }

    private boolean readAsText(final String callbackId, final JSONObject args) {
        return readFile(callbackId, args, "readAsText");
    }
}
