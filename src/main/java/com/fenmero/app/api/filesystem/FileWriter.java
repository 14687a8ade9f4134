package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The writer the page gets for a file entry (FileEntry.createWriter gives it the entry's fullPath
 * and size). Like FileReader it answers through events: onWriteStart, then onWrite or
 * onWriteError, then onWriteEnd, where the event target carries the new length (and, after a
 * write, the new position). A file that the whitelist name fenmero.filewriter does not allow is
 * refused with SECURITY_ERR.
 */
public class FileWriter extends FileSystemBase {
    public FileWriter(Context context) {
        super(context);

        registerMethod("write", (callbackId, args) -> write(callbackId, args, false));
        registerMethod("append", (callbackId, args) -> write(callbackId, args, true));
        registerMethod("truncate", (callbackId, args) -> truncate(callbackId, args));
    }

    /**
     * Writes the text "data" as UTF-8 at "position" (0 when missing), or after the file's end when
     * appending, overwriting what is there and creating the file when it does not exist yet.
     */
    private boolean write(final String callbackId, final JSONObject args, final boolean append) {
        final File file;
        final byte[] bytes;
        final long position;
        try {
            String path = args.getString("fullPath");
            String appPath = UrlUtility.toLocalPath(path);
            // A path that does not map to a local file is answered with ENCODING_ERR, the same as
            // a missing argument.
            if (TextUtils.isEmpty(appPath))
                throw new Exception();

            file = new File(appPath);
            bytes = args.getString("data").getBytes(StandardCharsets.UTF_8);
            // Appending starts at the current length: "ab" appended to a 10-byte file ends at
            // position 12, with length 12.
            position = append ? file.length() : args.optLong("position", 0);
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        // The whitelist is checked against the file: URI of the resolved path, not against the
        // fullPath the page sent.
        if (!isWhitelisted(Uri.fromFile(file).toString(), Whitelist.API_FILEWRITER)) {
            sendEvent(callbackId, Error.SECURITY_ERR);
            return true;
        }

        // The write runs on its own thread, so the call returns at once and the outcome reaches
        // the page only through events.
        new Thread() {
            @Override
            public void run() {
                emit("onWriteStart", true);

                // These start at the old values so that onWriteEnd still reports a position and
                // length after an error.
                long newPosition = position;
                long length = file.length();
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    // Seeking past the end is allowed, and writing there extends the file.
                    raf.seek(position);
                    raf.write(bytes);
                    // The position counts bytes, not characters: "é" is two UTF-8 bytes, so
                    // writing it at 0 gives position 2.
                    newPosition = position + bytes.length;
                    // The length can exceed the new position when the write lands mid-file: 3
                    // bytes written at 0 in a 10-byte file give position 3 and length 10.
                    length = raf.length();

                    emit("onWrite", createEvent(newPosition, length));
                } catch (Exception e) {
                    emit("onWriteError", true);
                }

                // onWriteEnd always comes last, whether onWrite or onWriteError came before it.
                emit("onWriteEnd", createEvent(newPosition, length));
            }
        }.start();
        return true;
    }

    /**
     * Sets the file length to "size": a longer file is cut, a shorter one is padded with zero
     * bytes.
     */
    private boolean truncate(final String callbackId, final JSONObject args) {
        final File file;
        final long size;
        try {
            String path = args.getString("fullPath");
            String appPath = UrlUtility.toLocalPath(path);
            if (TextUtils.isEmpty(appPath))
                throw new Exception();

            file = new File(appPath);
            size = args.getLong("size");
        } catch (Exception e) {
            sendEvent(callbackId, Error.ENCODING_ERR);
            return true;
        }

        // Unlike write, truncate never creates the file. A missing file is NOT_FOUND_ERR, and this
        // is checked before the whitelist.
        if (!file.exists()) {
            sendEvent(callbackId, Error.NOT_FOUND_ERR);
            return true;
        }
        if (!isWhitelisted(Uri.fromFile(file).toString(), Whitelist.API_FILEWRITER)) {
            sendEvent(callbackId, Error.SECURITY_ERR);
            return true;
        }

        new Thread() {
            @Override
            public void run() {
                emit("onWriteStart", true);

                long length = file.length();
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.setLength(size);
                    length = raf.length();

                    emit("onWrite", createEvent(null, length));
                } catch (Exception e) {
                    emit("onWriteError", true);
                }

                emit("onWriteEnd", createEvent(null, length));
            }
        }.start();
        return true;
    }

    /**
     * A null position is left out of the target (truncate does not move the writer).
     */
    private static HashMap<String, Object> createEvent(Long position, long length) {
        HashMap<String, Object> target = new HashMap<>();
        if (position != null) {
            target.put("position", position);
        }
        target.put("length", length);

        HashMap<String, Object> event = new HashMap<>();
        event.put("target", target);
        return event;
    }
}
