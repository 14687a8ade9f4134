/*
 * Looks up, creates and deletes directory and file entries beneath a caller-supplied base path,
 * adding to the entry operations inherited from FileEntryBase. Each handler converts fullPath with
 * UrlUtility.toLocalPath, applies the create and exclusive flags, and replies with a map of name
 * and absolute fullPath or with one Error constant. createDirectory and createFile follow the same
 * decision order and differ only in the key for the relative name and in how the entry is made.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class DirectoryEntry extends FileEntryBase {
    public DirectoryEntry(Context context) {
        super(context);

        registerMethod("getFile", (callbackId, args) -> createFile(callbackId, args));
        registerMethod("getDirectory", (callbackId, args) -> createDirectory(callbackId, args));
        registerMethod("removeRecursively", (callbackId, args) -> removeRecursively(callbackId, args));
    }

    /**
     * Order: missing without create gives NOT_FOUND_ERR, missing with create is made, existing
     * with both create and exclusive gives PATH_EXISTS_ERR, and any other existing entry is
     * returned as it is. optString turns missing keys into "", which the emptiness check then
     * reports as ENCODING_ERR.
     */
    private boolean createDirectory(final String callbackId, final JSONObject args) {
        final String path;
        final boolean creating;
        final boolean exclusive;
        final File destination;
        try {
            String fullPath = args.optString("fullPath", "");
            path = args.optString("path", "");
            creating = args.optBoolean("create", false);
            exclusive = args.optBoolean("exclusive", false);

            String appPath = UrlUtility.toLocalPath(fullPath);
            if (TextUtils.isEmpty(appPath) || TextUtils.isEmpty(path))
                throw new Exception();

            destination = new File(appPath, path);

        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        boolean destinationExists = destination.exists();
        if (!destinationExists) {
            if (!creating) {
                sendEvent(callbackId, Error.NOT_FOUND_ERR);
                return true;
            }

            try {
                // mkdirs also makes any missing parent folders; a false result becomes
                // SECURITY_ERR.
                if (!destination.mkdirs())
                    throw new Exception();
            } catch (Exception e) {
                sendEvent(callbackId, Error.SECURITY_ERR);
                return true;
            }
        } else if (creating && exclusive) {
            sendEvent(callbackId, Error.PATH_EXISTS_ERR);
            return true;
        }

        HashMap<String, Object> event = new HashMap<>();
        event.put("name", destination.getName());
        event.put("fullPath", destination.getAbsolutePath());

        sendEventWithResult(callbackId, event);
        return true;
    }

    private boolean createFile(final String callbackId, final JSONObject args) {
        final String path;
        final boolean creating;
        final boolean exclusive;
        final File destination;
        try {
            String fullPath = args.optString("fullPath", "");
            // The relative name is read from "filePath" here, not "path".
            path = args.optString("filePath", "");
            creating = args.optBoolean("create", false);
            exclusive = args.optBoolean("exclusive", false);

            String appPath = UrlUtility.toLocalPath(fullPath);
            if (TextUtils.isEmpty(appPath) || TextUtils.isEmpty(path))
                throw new Exception();

            destination = new File(appPath, path);

        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        boolean destinationExists = destination.exists();
        if (!destinationExists) {
            if (!creating) {
                sendEvent(callbackId, Error.NOT_FOUND_ERR);
                return true;
            }

            try {
                // createNewFile makes no parent folders, so a missing parent throws; a file
                // appearing after the exists check makes it return false. Both end as
                // SECURITY_ERR.
                if (!destination.createNewFile())
                    throw new Exception();
            } catch (Exception e) {
                sendEvent(callbackId, Error.SECURITY_ERR);
                return true;
            }
        } else if (creating && exclusive) {
            sendEvent(callbackId, Error.PATH_EXISTS_ERR);
            return true;
        }

        HashMap<String, Object> event = new HashMap<>();
        event.put("name", destination.getName());
        event.put("fullPath", destination.getAbsolutePath());

        sendEventWithResult(callbackId, event);
        return true;
    }

    /**
     * Here getString makes a missing fullPath throw, so it is reported as ENCODING_ERR like an
     * empty local path. The whole tree goes through deleteRecursively; a false result becomes
     * SECURITY_ERR and success replies with no payload.
     */
    private boolean removeRecursively(final String callbackId, final JSONObject args) {
        final File destination;
        try {
            String path = args.getString("fullPath");
            String appPath = UrlUtility.toLocalPath(path);
            if (TextUtils.isEmpty(appPath))
                throw new Exception();

            destination = new File(appPath);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        if (destination.exists()) {
            if (deleteRecursively(destination)) {
                this.reply(callbackId);
            } else {
                sendEvent(callbackId, Error.SECURITY_ERR);
            }
        } else {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
        }

        return true;
    }

}
