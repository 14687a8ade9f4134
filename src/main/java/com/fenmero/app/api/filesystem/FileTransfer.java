/*
 * Exposes three bridge methods, upload, download and abort, which move files between local storage
 * and HTTP URLs on a background thread and report back through callback events. Each transfer
 * method validates its JSON arguments and checks both endpoints against the whitelist before
 * starting any work. Early failures are answered with a numeric code through sendResult. A single
 * transferThread field is shared by all three methods: a new transfer is refused with code 3 while
 * the previous thread is alive and not interrupted, and abort interrupts that same thread. While
 * bytes flow, onProgress events carry a reused map of total and loaded counts.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransfer extends FileSystemBase {
    /**
     * Holds the most recently started transfer; all three methods read it, and it is the only way
     * abort finds the running work.
     */
    private Thread transferThread = null;

    public FileTransfer(Context context) {
        super(context);
        // The lambdas forward the callback id and JSON arguments. Each handler returns true even
        // on failure and reports errors through events instead.
        registerMethod("upload", (callback, args) -> upload(callback, args));
        registerMethod("download", (callback, args) -> download(callback, args));
        registerMethod("abort", (callback, args) -> abortTransfer(callback, args));
    }

    /**
     * Packs a failure report: the code, the two endpoints as given (empty strings when the
     * arguments could not be read) and the HTTP status, which stays 0 when no response was
     * received.
     */
    private void sendResult(String callback, int code, String source, String target, int http_status) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("source", source);
        result.put("target", target);
        result.put("http_status", http_status);
        sendEvent(callback, result);
    }

    /**
     * A missing or non-object "headers" entry makes getJSONObject throw; the exception is
     * swallowed and the request proceeds without extra headers. Each value present is sent in its
     * toString form, so {"X-N": 5} becomes the header value "5".
     */
    private void applyHeaders(URLConnection conn, JSONObject json) throws JSONException {
        JSONObject headers = null;
        try {
            headers = json.getJSONObject("headers");
        } catch (JSONException e) {
            // NOOP
        }
        if (headers == null) return;
        Iterator<?> keys = headers.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            conn.setRequestProperty(key, headers.get(key).toString());
        }
    }

    /**
     * Interrupts only a live, not yet interrupted thread, and replies to the caller in every case,
     * even when no transfer is running.
     */
    private boolean abortTransfer(String callback, JSONObject json) {
        if (transferThread != null && transferThread.isAlive() && !transferThread.isInterrupted()) {
            transferThread.interrupt();
        }
        reply(callback);
        return true;
    }

    /**
     * Downloads into "<target>.tmp" and renames it to the target only after the whole body has
     * been read, so the target path never holds a partial file.
     */
    private boolean download(final String callback, final JSONObject args) {
        String source, target;
        try {
            source = args.getString("source");
            target = args.getString("target");
            // Empty strings are routed into the same catch as missing keys, so both produce code 2
            // with empty endpoints.
            if (TextUtils.isEmpty(source) || TextUtils.isEmpty(target)) {
                throw new Exception();
            }
        } catch (Exception e) {
            sendResult(callback, 2, "", "", 0);
            return true;
        }

        String path = target;
        if (target.startsWith("file:///")) {
            path = target.substring("file://".length());
        }

        File file = new File(path);
        // An existing target is never overwritten; the call ends with code 2.
        if (file.exists()) {
            sendResult(callback, 2, source, target, 0);
            return true;
        }
        Uri src = Uri.parse(source);
        // The whitelist check uses the file URI built from the resolved local path, not the raw
        // target string, and comes before anything is created at the target.
        Uri dst = Uri.fromFile(file);
        if (!isWhitelistedWithPath(src.toString(), "fenmero.filetransfer.download", "source") ||
            !isWhitelistedWithPath(dst.toString(), "fenmero.filetransfer.download", "target")) {
            sendResult(callback, 2, source, target, 0);
            return true;
        }

        // This check comes after the whitelist check, so a refused request is answered with code 2
        // even while another transfer is busy.
        if (transferThread != null && transferThread.isAlive() && !transferThread.isInterrupted()) {
            sendResult(callback, 3, source, target, 0);
            return true;
        }

        // For the target "/sdcard/a.bin" the temp file is "/sdcard/a.bin.tmp". A leftover from an
        // earlier aborted run is removed first so that createNewFile can succeed.
        final File tmpFile = new File(path + ".tmp");
        if (tmpFile.exists()) {
            deleteRecursively(tmpFile);
        }
        try {
            // Missing parent directories are created here. A failure to create them or the temp
            // file is reported as code 1 before any network work starts.
            File folder = tmpFile.getParentFile();
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    throw new Exception();
                }
            }
            if (!tmpFile.createNewFile()) {
                throw new Exception();
            }
        } catch (Exception e) {
            sendResult(callback, 1, source, target, 0);
            return true;
        }

        transferThread = new Thread() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                InputStream is = null;
                HttpURLConnection conn = null;
                URL url = null;
                int responseCode = 0;
                try {
                    url = new URL(source);
                    conn = (HttpURLConnection) url.openConnection();
                    // Headers must be applied before connect, because request properties cannot be
                    // set once the connection is open.
                    conn.setUseCaches(false);
                    applyHeaders(conn, args);
                    conn.connect();

                    responseCode = conn.getResponseCode();
                    // Only an exact 200 is accepted. Any other status is reported as code 3 with
                    // that status, and the empty temp file stays in place.
                    if (responseCode != 200) {
                        sendResult(callback, 3, source, target, responseCode);
                        return;
                    }
                    // getContentLength returns -1 when the server sends no length; in that case
                    // the loop below still writes the body but emits no progress.
                    int cnt = conn.getContentLength();
                    is = conn.getInputStream();
                    fos = new FileOutputStream(tmpFile);

                    byte[] buf = new byte[4096];
                    int len;
                    long total = 0;
                    HashMap<String, Object> progress = new HashMap<>();
                    // The same map object is updated and emitted on every chunk. "total" stays
                    // fixed while "loaded" grows, for example 4096, then 8192, and so on up to the
                    // body size.
                    progress.put("total", (long)cnt);
                    while ((len = is.read(buf)) != -1) {
                        // An abort is noticed only between reads, so a blocked read delays it. An
                        // aborted download sends code 4 and leaves the temp file in place.
                        if (isInterrupted()) {
                            is.close();
                            sendResult(callback, 4, source, target, responseCode);
                            return;
                        }
                        total += len;
                        if (cnt > 0) {
                            progress.put("loaded", total);
                            emit("onProgress", progress);
                        }
                        fos.write(buf, 0, len);
                    }

                    boolean success;
                    // A failed rename is reported as code 2 with the real HTTP status, and the
                    // complete data is left in the temp file.
                    success = tmpFile.renameTo(file);
                    if (!success) {
                        sendResult(callback, 2, source, target, responseCode);
                    } else {
                        HashMap<String, Object> result = new HashMap<>();
                        result.put("name", file.getName());
                        result.put("fullPath", "file://" + file.getAbsolutePath());
                        sendEventWithResult(callback, result);
                    }
                } catch (MalformedURLException e) {
                    sendResult(callback, 2, source, target, responseCode);
                } catch (Exception e) {
                    sendResult(callback, 3, source, target, responseCode);
                } finally {
                    // Streams and the connection are released on every exit path, including the
                    // early returns for a bad status or an abort.
                    if (fos != null) try {
                        fos.close();
                    } catch (Exception innerE) {
                        // NOOP
                    }
                    if (is != null) try {
                        is.close();
                    } catch (Exception innerE) {
                        // NOOP
                    }
                    if (conn != null) conn.disconnect();
                }
            }
        };
        transferThread.start();
        return true;
    }

    /**
     * Sends one file as a multipart/form-data request. setDoOutput makes HttpURLConnection send it
     * as POST. The response body is delivered on success.
     */
    private boolean upload(final String callback, final JSONObject args) {
        String filePath, server;
        try {
            String path = args.getString("filePath");
            server = args.getString("server");
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(server)) {
                throw new Exception();
            }

            if(path.startsWith("file://")) {
                filePath = path.substring("file://".length());
            } else {
                filePath = path;
            }
        } catch(Exception e) {
            sendResult(callback, 2, "", "", 0);
            return true;
        }

        File file = new File(filePath);
        // A missing local file is reported as code 1, with empty endpoints rather than the given
        // paths.
        if (!file.exists()) {
            sendResult(callback, 1, "", "", 0);
            return true;
        }

        Uri src = Uri.fromFile(file);
        Uri dst = Uri.parse(server);

        // The local side is checked as a file URI built from the resolved path, while the server
        // is checked as parsed from the raw string.
        if (!isWhitelistedWithPath(src.toString(), "fenmero.filetransfer.upload", "fileurl") ||
            !isWhitelistedWithPath(dst.toString(), "fenmero.filetransfer.upload", "encodeuri")) {
            sendResult(callback, 2, filePath, server, 0);
            return true;
        }

        if (transferThread != null && transferThread.isAlive() && !transferThread.isInterrupted()) {
            sendResult(callback, 3, filePath, server, 0);
            return true;
        }

        // These optional form fields fall back to defaults when absent or empty: the field name
        // "file", the file's own name, and application/octet-stream.
        String fileKey = null;
        try {
            fileKey = args.getString("fileKey");
        } catch (Exception e) {
            // NOOP
        }
        if (TextUtils.isEmpty(fileKey)) {
            fileKey = "file";
        }

        String fileName = null;
        try {
            fileName = args.getString("fileName");
        } catch (Exception e) {
            // NOOP
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = file.getName();
        }

        String mimeType = null;
        try {
            mimeType = args.getString("mimeType");
        } catch (Exception e) {
            // NOOP
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        // params stays null when absent, and then no extra form fields are written.
        JSONObject params = null;
        try {
            params = args.getJSONObject("params");
        } catch (Exception e) {
            // NOOP
        }
        // The anonymous thread can only capture effectively final locals, hence these final copies
        // of values that were reassigned above.
        final JSONObject formParams = params;
        final String formFileName = fileName;
        final String formFileKey = fileKey;
        final String formMimeType = mimeType;

        transferThread = new Thread() {
            @Override
            public void run() {
                FileInputStream fis = null;
                DataOutputStream dos = null;
                HttpURLConnection conn = null;
                URL url = null;
                int responseCode = 0;
                try {
                    // A fresh random boundary is made for each request to separate the parts; it
                    // goes into the Content-Type header and into every part delimiter.
                    String boundary = generateBoundary();
                    url = new URL(server);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setDoOutput(true);
                    applyHeaders(conn, args);

                    // Opening the output stream sends the request line and headers, so all
                    // headers, including the caller's, must be set before this call.
                    dos = new DataOutputStream(conn.getOutputStream());
                    if (formParams != null) {
                        // Each param becomes its own text part, written before the file part, with
                        // its value in toString form.
                        for (Iterator<?> i = formParams.keys(); i.hasNext(); ) {
                            String key = (String) i.next();
                            String str = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + formParams.get(key).toString() + "\r\n";
                            dos.writeBytes(str);
                        }
                    }

                    // The file length is read once, up front, and used both as the progress total
                    // and as bytesSent in the result.
                    long cnt = file.length();
                    fis = new FileInputStream(file);
                    byte[] buf = new byte[4096];
                    int len;
                    long total = 0;

                    // The file part header names the form field and the file name, then gives the
                    // MIME type and a blank line, after which the raw file bytes follow.
                    String str = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + formFileKey + "\"; filename=\"" + formFileName + "\"" + "\r\n";
                    dos.writeBytes(str);
                    str = "Content-Type: " + formMimeType + "\r\n\r\n";
                    dos.writeBytes(str);
                    HashMap<String, Object> progress = new HashMap<>();
                    progress.put("total", cnt);
                    while ((len = fis.read(buf)) != -1) {
                        // An abort is seen only between chunks. It reports code 4 with HTTP status
                        // 0 because no response has been read yet.
                        if (isInterrupted()) {
                            fis.close();
                            sendResult(callback, 4, filePath, server, 0);
                            return;
                        }
                        total += len;
                        if (cnt > 0) {
                            progress.put("loaded", total);
                            emit("onProgress", progress);
                        }
                        dos.write(buf, 0, len);
                    }
                    // The CRLF ends the file part, and the boundary followed by "--" closes the
                    // whole multipart body.
                    str = "\r\n";
                    dos.writeBytes(str);
                    str = "--" + boundary + "--\r\n";
                    dos.writeBytes(str);
                    // The body is flushed and closed before getResponseCode, which waits for the
                    // server's reply.
                    dos.flush();
                    try {
                        dos.close();
                    } catch (Exception e) {
                        // NOOP
                    }

                    responseCode = conn.getResponseCode();
                    // Both 200 and 201 count as success. Any other status is reported as code 3
                    // with that status.
                    if (responseCode == 200 || responseCode == 201) {
                        BufferedReader br = null;
                        InputStreamReader isr = null;
                        try {
                            isr = new InputStreamReader(conn.getInputStream());
                            br = new BufferedReader(isr);
                            StringBuilder sb = new StringBuilder();
                            // readLine drops line terminators, so a multi-line response is
                            // delivered as one string with its lines joined directly.
                            while ((str = br.readLine()) != null) {
                                sb.append(str);
                            }
                            HashMap<String, Object> result = new HashMap<>();
                            result.put("responseCode", responseCode);
                            result.put("response", sb.toString());
                            // bytesSent is the file's length and does not count the form fields
                            // and boundaries around it.
                            result.put("bytesSent", cnt);
                            sendEventWithResult(callback, result);
                        } finally {
                            if (isr != null) try {
                                isr.close();
                            } catch (Exception e) {
                                // NOOP
                            }
                            if (br != null) try {
                                br.close();
                            } catch (Exception e) {
                                // NOOP
                            }
                        }
                    } else {
                        sendResult(callback, 3, filePath, server, responseCode);
                    }
                } catch (MalformedURLException e) {
                    sendResult(callback, 2, filePath, server, responseCode);
                } catch (Exception e) {
                    sendResult(callback, 3, filePath, server, responseCode);
                } finally {
                    if (dos != null) try {
                        dos.close();
                    } catch (Exception innerE) {
                        // NOOP
                    }
                    if (fis != null) try {
                        fis.close();
                    } catch (Exception innerE) {
                        // NOOP
                    }
                    if (conn != null) conn.disconnect();
                }
            }
        };
        transferThread.start();
        return true;
    }

    /**
     * Builds a boundary of 30 to 40 characters, each picked uniformly from BOUNDARY_CHARS.
     */
    private String generateBoundary() {
        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40

        for (int i=0; i<count; i++) {
            sb.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return sb.toString();
    }

    /**
     * 64 characters: dash, underscore, the ten digits and both letter cases.
     */
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
}
