/*
 * Hands out the app's storage roots: the four get...Root methods reply with the absolute path of
 * the internal or external files or cache folder, and requestFileSystem maps a numeric type to the
 * cache or files folder and replies with its name and path.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class FileSystemFactory extends FileSystemBase {
    public FileSystemFactory(Context context) {
        super(context);

        registerMethod("requestFileSystem", (callbackId, args) -> requestFileSystem(callbackId, args));
        registerMethod("getApplicationFilesRoot", (callbackId, args) -> getApplicationFilesRoot(callbackId, args));
        registerMethod("getApplicationExternalFilesRoot", (callbackId, args) -> getApplicationExternalFilesRoot(callbackId, args));
        registerMethod("getApplicationCacheRoot", (callbackId, args) -> getApplicationCacheRoot(callbackId, args));
        registerMethod("getApplicationExternalCacheRoot", (callbackId, args) -> getApplicationExternalCacheRoot(callbackId, args));
    }

    @SuppressWarnings("UnusedParameters")
    private boolean getApplicationCacheRoot(final String callbackId, final JSONObject args) {
        File dir = context.getCacheDir();
        sendEventWithResult(callbackId, dir.getAbsolutePath());
        return true;
    }

    /**
     * getExternalCacheDir returns null when shared storage is unavailable, which is reported as
     * NOT_FOUND_ERR; the internal roots have no such branch.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean getApplicationExternalCacheRoot(final String callbackId, final JSONObject args) {
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            sendEventWithResult(callbackId, dir.getAbsolutePath());
        } else {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
        }
        return true;
    }

    @SuppressWarnings("UnusedParameters")
    private boolean getApplicationExternalFilesRoot(final String callbackId, final JSONObject args) {
        // Passing null asks for the root of the app's external files folder rather than a typed
        // subfolder such as one for pictures.
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            sendEventWithResult(callbackId, dir.getAbsolutePath());
        } else {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
        }
        return true;
    }

    @SuppressWarnings("UnusedParameters")
    private boolean getApplicationFilesRoot(final String callbackId, final JSONObject args) {
        File dir = context.getFilesDir();
        sendEventWithResult(callbackId, dir.getAbsolutePath());
        return true;
    }

    /**
     * TYPE.TEMPORARY maps to getCacheDir and TYPE.PERSISTENT to getFilesDir; any other number is
     * answered with QUOTA_EXCEEDED_ERR, and a missing or non-integer type with ENCODING_ERR. The
     * reply carries the type label under "name" plus the root folder's own name and absolute path
     * under root_name and root_path.
     */
    private boolean requestFileSystem(final String callbackId, final JSONObject args) {
        final int fileSystemType;
        try {
            fileSystemType = args.getInt("type");
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        final File rootDir;
        final String type;

        switch (fileSystemType) {
            case TYPE.TEMPORARY:
                rootDir = context.getCacheDir();
                type = "temporary";
                break;
            case TYPE.PERSISTENT:
                rootDir = context.getFilesDir();
                type = "persistent";
                break;
            default:
                sendEvent(callbackId, Error.QUOTA_EXCEEDED_ERR);
                return true;
        }

        HashMap<String, Object> event = new HashMap<>();
        event.put("name", type);
        event.put("root_name", rootDir.getName());
        event.put("root_path", rootDir.getAbsolutePath());

        sendEventWithResult(callbackId, event);
        return true;
    }
}
