/*
 * Provides "download" and "unzip" handlers, which report results through events rather than return
 * values, and both always return true. "download" checks its parameters and the whitelist, then
 * streams the response on a worker thread into a ".tmp" file. It emits percentage progress and
 * renames the file into place when done. "unzip" checks the whitelist and extracts synchronously
 * through extractArchive, which rejects entries that resolve outside the target directory.
 */
package com.fenmero.app.api.utilities;

import android.content.Context;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Utility API provider
 */
public class Utilities extends ApiBase {
    private final static String logTag = "Fenmero_" + Utilities.class.getSimpleName();

    public Utilities(Context context) {
        super(context);

        registerMethod("download", (name, args) -> download(name, args));
        registerMethod("unzip", (name, args) -> unzip(name, args));
    }

    /**
     * Extracts a zip archive into the target directory.
     */
    private static void extractArchive(final File zipFile,
                                       final File targetDirectory) throws IOException {
        // Closed in the outer finally, so the archive is released even when an entry throws
        // partway through.
        final ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                // Canonicalising collapses ".." segments, so with target /data/t an entry "../x"
                // becomes /data/x and fails the check below.
                File file = new File(targetDirectory, ze.getName()).getCanonicalFile();
                File dir = ze.isDirectory() ? file : file.getParentFile();

                String canonicalTarget = targetDirectory.getCanonicalPath();
                // The separator suffix stops a sibling such as /data/tother from passing as a
                // child of /data/t. The equality case admits an entry naming the target itself.
                if (!file.getPath().equals(canonicalTarget)
                        && !file.getPath().startsWith(canonicalTarget + File.separator))
                    throw new IOException("Invalid file path: " + ze.getName());
                // Creates the entry's own directory, or a file's parent directory, when missing;
                // directories that already exist pass straight through.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Cannot create directory: " + dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                // Existing files are overwritten. read returns -1 at the end of the current entry,
                // not the whole archive.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
                // getTime returns -1 when the entry has no timestamp, so only positive times are
                // applied.
                long time = ze.getTime();
                if (time > 0)
                    file.setLastModified(time);
            }
        } finally {
            zis.close();
        }
    }

    private boolean download(String name, JSONObject args) {
        String urlString;
        String destination = "documents";
        // The timeout is in seconds and is multiplied by 1000 before being handed to the
        // connection.
        int timeout = 60;

        try {
            // "url" is the only required argument, and a missing one is reported as
            // ILLEGAL_PARAMETER. "timeout" and "destination" silently keep their defaults when
            // absent or of the wrong type.
            urlString = args.getString("url");
        } catch (Exception e) {
            sendEvent(name, "ILLEGAL_PARAMETER");
            return true;
        }

        try {
            timeout = args.getInt("timeout");
        } catch (Exception e) {
        }

        try {
            destination = args.getString("destination");
        } catch (Exception e) {
        }

        Uri url = resolveUri(urlString);
        Uri destinationUri = resolveUri(destination);
        File downloadDirectory = new File(destinationUri.getPath());
        // When the destination is an existing directory, the file is named after the URL's last
        // segment, so ".../files/a.zip" becomes "<dir>/a.zip". Otherwise the destination itself is
        // the target file path.
        final File targetFile = downloadDirectory.isDirectory() && url.getLastPathSegment() != null
                ? new File(downloadDirectory, url.getLastPathSegment())
                : new File(downloadDirectory.getPath());
        // Data is written to this sibling first, so an incomplete download never appears under the
        // target name.
        final File tmpFile = new File(targetFile.getPath() + ".tmp");

        // check white list
        if (!isWhitelistedWithPath(url.toString(), "fenmero.utilities.download", "url")) {
            sendEvent(name, "WHITELIST_BLOCKED");
            return true;
        }
        if (!isWhitelistedWithPath(destinationUri.toString(), "fenmero.utilities.download", "destination")) {
            sendEvent(name, "WHITELIST_BLOCKED");
            return true;
        }

        // remove tmp file if exists
        if (tmpFile.exists())
            if (!tmpFile.delete()) {
                sendEvent(name, "UNKNOWN_ERROR");
                return true;
            }

        final int finalTimeout = timeout;

        Thread thread = new Thread() {
            // Holds the last percentage emitted by this thread, so each value is sent at most once
            // and progress never goes backwards.
            private long lastProgress = 0;

            public void run() {
                FileOutputStream out = null;
                HttpURLConnection c = null;
                InputStream is = null;

                try {
                    if (!tmpFile.createNewFile()) throw new Exception();
                    c = (HttpURLConnection) new URL(urlString).openConnection();
                    c.setReadTimeout(finalTimeout * 1000);
                    c.setConnectTimeout(finalTimeout * 1000);
                    c.setUseCaches(false);
                    c.connect();
                    // Any status other than 200 ends the download with CONNECT_FAILED, leaving the
                    // empty temp file behind.
                    if (c.getResponseCode() != 200) {
                        sendEvent(name, "CONNECT_FAILED");
                        return;
                    }
                    // getContentLength returns -1 when the length is unknown, and then no progress
                    // events are emitted.
                    long fileSize = c.getContentLength();
                    is = c.getInputStream();
                    out = new FileOutputStream(tmpFile);

                    byte[] buffer = new byte[4096];
                    long total = 0;
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) != -1) {
                        // Checked once per chunk, so interrupting the thread stops the transfer at
                        // the next read.
                        if (isInterrupted()) {
                            is.close();
                            sendEvent(name, "CONNECT_FAILED");
                            return;
                        }
                        total += readBytes;
                        if (fileSize > 0) {
                            // For example, with a 1,000,000-byte file, 4096 bytes gives 0 and
                            // emits nothing, while 12288 bytes gives 1 and emits 1.
                            long curProgress = total * 100 / fileSize;
                            if (lastProgress < curProgress) {
                                lastProgress = curProgress;
                                emit("downloadProgress", curProgress);
                            }
                        }
                        out.write(buffer, 0, readBytes);
                    }
                    // The old target is removed before the completed temp file is moved into
                    // place; a failed rename reports UNKNOWN_ERROR.
                    if (targetFile.exists()) targetFile.delete();
                    if (tmpFile.renameTo(targetFile)) {
                        HashMap<String, String> resultMap = new HashMap<String, String>();
                        resultMap.put("name", targetFile.getName());
                        resultMap.put("fullPath", targetFile.getAbsolutePath());
                        sendEventWithResult(name, resultMap);
                    } else {
                        sendEvent(name, "UNKNOWN_ERROR");
                    }
                } catch (MalformedURLException e) {
                    sendEvent(name, "ILLEGAL_PARAMETER");
                } catch (Exception e) {
                    sendEvent(name, "CONNECT_FAILED");
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                    // Runs on every exit, including the early returns for a bad status or an
                    // interruption, and ignores any errors from closing.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                    if (c != null) c.disconnect();
                }
            }
        };
        // Returns at once; the outcome reaches the caller later through events from the worker
        // thread.
        thread.start();
        return true;
    }

    private boolean unzip(String name, JSONObject args) {
        String srcPath;
        String dstPath;

        try {
            // Both "source" and "target" are required, and a missing one is reported as
            // ILLEGAL_PARAMETER.
            srcPath = args.getString("source");
            dstPath = args.getString("target");
        } catch (Exception e) {
            sendEvent(name, "ILLEGAL_PARAMETER");
            return true;
        }
        Uri source = resolveUri(srcPath);
        Uri target = resolveUri(dstPath);

        // check white list
        if (!isWhitelistedWithPath(source.toString(), "fenmero.utilities.unzip", "source")) {
            sendEvent(name, "WHITELIST_BLOCKED");
            return true;
        }
        if (!isWhitelistedWithPath(target.toString(), "fenmero.utilities.unzip", "target")) {
            sendEvent(name, "WHITELIST_BLOCKED");
            return true;
        }

        File zipFile = new File(source.getPath());
        File dstDir = new File(target.getPath());

        try {
            // Runs on the calling thread, unlike download. Any IOException, including a rejected
            // entry path, becomes UNZIP_ERROR, and entries already written stay on disk.
            extractArchive(zipFile, dstDir);
        } catch (IOException e) {
            sendEvent(name, "UNZIP_ERROR");
            return true;
        }

        // The result names the target directory, not the archive.
        HashMap<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("name", dstDir.getName());
        resultMap.put("fullPath", dstDir.getAbsolutePath());
        sendEventWithResult(name, resultMap);
        return true;
    }
}
