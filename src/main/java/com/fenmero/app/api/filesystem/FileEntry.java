/*
 * Adds single-file metadata lookups to the shared entry operations: createWriter and file both
 * answer through readMetadata with the same map of name, fullPath, storage type, modification time
 * and size.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class FileEntry extends FileEntryBase {
    public FileEntry(Context context) {
        super(context);

        registerMethod("createWriter", (callbackId, args) -> createWriter(callbackId, args));
        registerMethod("file", (callbackId, args) -> getFileMetadata(callbackId, args));
    }

    /**
     * Replies with metadata only; no writer is opened here.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean createWriter(final String callbackId, final JSONObject args) {
        return readMetadata(callbackId, args);
    }

    /**
     * The reported name is taken from the "name" argument, not from the file path. A file that
     * does not exist still gets a successful reply, with lastModifiedDate and size left at 0; only
     * a missing key or an empty name or local path produces an error, ENCODING_ERR.
     */
    private boolean readMetadata(final String callbackId, final JSONObject args) {
        final File file;
        final String name;
        try {
            name = args.getString("name");
            String path = args.getString("fullPath");
            String appPath = UrlUtility.toLocalPath(path);
            if (TextUtils.isEmpty(appPath) || TextUtils.isEmpty(name))
                throw new Exception();

            file = new File(appPath);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        long lastModifiedDate = 0;
        long size = 0;

        boolean fileExists = file.exists();
        if (fileExists) {
            lastModifiedDate = file.lastModified();
            size = file.length();
        }

        HashMap<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("fullPath", file.getAbsolutePath());
        event.put("type", getStorageType(this.context, file));
        event.put("lastModifiedDate", lastModifiedDate);
        event.put("size", size);

        sendEventWithResult(callbackId, event);
        return true;
    }

    @SuppressWarnings("UnusedParameters")
    private boolean getFileMetadata(final String callbackId, final JSONObject args) {
        return readMetadata(callbackId, args);
    }
}
