/*
 * Shared entry operations for files and directories, finding the parent, moving, copying and
 * removing, registered here so every subclass exposes them alongside its own methods. Each handler
 * turns caller paths into local paths with UrlUtility.toLocalPath, sends ENCODING_ERR when a
 * required key is missing or a path or name resolves to empty, NOT_FOUND_ERR when the source is
 * absent, and otherwise a result map or another Error constant. moveTo and copyTo build the target
 * as parentPath joined with newName and never overwrite an existing target.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class FileEntryBase extends FileSystemBase {
    FileEntryBase(Context context) {
        super(context);

        registerMethod("getParent", (callbackId, args) -> getParent(callbackId, args));
        registerMethod("moveTo", (callbackId, args) -> moveTo(callbackId, args));
        registerMethod("copyTo", (callbackId, args) -> copyTo(callbackId, args));
        registerMethod("remove", (callbackId, args) -> remove(callbackId, args));
    }

    /**
     * Copies the entry at fullPath into parentPath under newName through copyEntry; both the
     * source and the parent folder must already exist. On success the map describes the new copy,
     * with its own modification time and size.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean copyTo(final String callbackId, final JSONObject args) {
        final File file;
        final File parent;
        final String name;
        try {
            String path = args.getString("fullPath");
            String parentPath = args.getString("parentPath");
            name = args.getString("newName");

            String appPath = UrlUtility.toLocalPath(path);
            String appParentPath = UrlUtility.toLocalPath(parentPath);

            if (TextUtils.isEmpty(appPath) || TextUtils.isEmpty(appParentPath) || TextUtils.isEmpty(name))
                throw new Exception();

            file = new File(appPath);
            parent = new File(appParentPath);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        if (!file.exists() || !parent.exists()) {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
            return true;
        }

        File destination = new File(parent, name);
        boolean destinationExists = destination.exists();
        if (!destinationExists) {
            if (copyEntry(file, parent, name)) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("name", name);
                entry.put("fullPath", destination.getAbsolutePath());
                entry.put("type", getStorageType(this.context, destination));
                entry.put("lastModifiedDate", destination.lastModified());
                entry.put("size", destination.length());

                sendEventWithResult(callbackId, entry);
            } else {
                // A failed copy may leave a partial target behind; deleting it keeps a retry from
                // being refused with PATH_EXISTS_ERR.
                if (destination.exists())
                    deleteRecursively(destination);

                sendEvent(callbackId, Error.SECURITY_ERR);
            }
        } else {
            sendEvent(callbackId, Error.PATH_EXISTS_ERR);
        }

        return true;
    }

    /**
     * The variable named parent holds the entry itself, and its getParentFile is the folder
     * returned. That call works on the path text, so a root path such as "/" has no parent and
     * gets NOT_FOUND_ERR.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean getParent(final String callbackId, final JSONObject args) {
        final File parent;
        try {
            String path = args.getString("fullPath");
            String appPath = UrlUtility.toLocalPath(path);
            if (TextUtils.isEmpty(appPath))
                throw new Exception();

            parent = new File(appPath);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        if (!parent.exists()) {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
            return true;
        }

        File file = parent.getParentFile();
        if (file != null) {
            HashMap<String, Object> event = new HashMap<>();
            event.put("name", file.getName());
            event.put("fullPath", file.getAbsolutePath());

            sendEventWithResult(callbackId, event);
        } else {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
        }

        return true;
    }

    /**
     * Moves with File.renameTo, which only works within one file system; a move across storage
     * volumes, a missing parent folder or a denied rename all return false and are reported as
     * SECURITY_ERR.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean moveTo(final String callbackId, final JSONObject args) {
        final File source;
        final File destination;
        final String destinationName;
        try {
            String fullPath = args.getString("fullPath");
            String parentPath = args.getString("parentPath");
            destinationName = args.getString("newName");

            String appFullPath = UrlUtility.toLocalPath(fullPath);
            String appParentPath = UrlUtility.toLocalPath(parentPath);
            if (TextUtils.isEmpty(appFullPath) || TextUtils.isEmpty(appParentPath) || TextUtils.isEmpty(destinationName))
                throw new Exception();

            source = new File(appFullPath);
            destination = new File(appParentPath);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        if (!source.exists()) {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
            return true;
        }

        final File target = new File(destination, destinationName);
        boolean destinationExists = target.exists();
        if (!destinationExists) {
            if (source.renameTo(target)) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("name", destinationName);
                entry.put("fullPath", target.getAbsolutePath());
                entry.put("type", getStorageType(this.context, target));
                entry.put("lastModifiedDate", target.lastModified());
                entry.put("size", target.length());

                sendEventWithResult(callbackId, entry);
            } else {
                sendEvent(callbackId, Error.SECURITY_ERR);
            }
        } else {
            sendEvent(callbackId, Error.PATH_EXISTS_ERR);
        }

        return true;
    }

    /**
     * Deletes a single file or an empty folder; a folder with any children gets
     * INVALID_MODIFICATION_ERR and is left untouched, while whole trees are handled by
     * removeRecursively in DirectoryEntry.
     */
    @SuppressWarnings("UnusedParameters")
    private boolean remove(final String callbackId, final JSONObject args) {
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

        if (file.exists()) {
            if (file.isDirectory()) {
                String[] children = file.list();
                // list() can return null when the folder cannot be read; that case falls through
                // to delete, whose result then decides the reply.
                if (children != null && children.length > 0) {
                    sendEvent(callbackId, Error.INVALID_MODIFICATION_ERR);
                    return true;
                }
            }

            if (file.delete()) {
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
