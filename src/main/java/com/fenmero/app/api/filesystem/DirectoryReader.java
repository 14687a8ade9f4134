/*
 * Lists the direct children of one directory, resolving the requested path through
 * UrlUtility.toLocalPath and replying with a list of maps holding isDirectory, isFile, name and
 * absolute fullPath for each child.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DirectoryReader extends FileSystemBase {
    public DirectoryReader(Context context) {
        super(context);

        registerMethod("readEntries", (callbackId, args) -> readEntries(callbackId, args));
    }

    private boolean readEntries(final String callbackId, final JSONObject args) {
        final File destination;
        try {
            String path = args.getString("path");
            String appPath = UrlUtility.toLocalPath(path);
            if (TextUtils.isEmpty(appPath))
                throw new Exception();

            destination = new File(appPath);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        if (destination.exists()) {
            // listFiles returns null when the path is not a directory or cannot be read; that case
            // is reported as NOT_FOUND_ERR, while an empty directory yields an empty list.
            File[] files = destination.listFiles();
            if (files != null) {
                ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
                for (File file : files) {
                    // A child can vanish between listing and this check; such children are left
                    // out of the reply.
                    if (file.exists()) {
                        HashMap<String, Object> entry = new HashMap<>();
                        entries.add(entry);

                        entry.put("isDirectory", file.isDirectory());
                        entry.put("isFile", file.isFile());
                        entry.put("name", file.getName());
                        entry.put("fullPath", file.getAbsolutePath());
                    }
                }

                sendEventWithResult(callbackId, entries);
            } else {
                sendEvent(callbackId, Error.NOT_FOUND_ERR);
            }
        } else {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
        }

        return true;
    }
}
