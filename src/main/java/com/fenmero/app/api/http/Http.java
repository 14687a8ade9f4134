/*
 * Exposes get and post to web content, running each HTTP request on a new background thread and
 * reporting the outcome later through events keyed by the callback id. performRequest reads and
 * resolves the url and checks it against a per-method whitelist key; the thread then opens an
 * HttpURLConnection, applies caller headers, writes a body for post via writePostBody, and reads
 * the whole response into a string decoded with the charset parsed from Content-Type. The body
 * goes out as JSON, multipart form data or URL-encoded form data, depending on the request headers
 * and on whether postFile is given.
 */
package com.fenmero.app.api.http;

import android.content.Context;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPアクセスAPIを提供するAPIクラスです。
 */
public class Http extends ApiBase {
    private static final String logTag = "Fenmero_" + Http.class.getSimpleName();

    private static final char[] boundaryChars = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public Http(Context context) {
        super(context);
        registerMethod("get", (callbackId, p) -> doGet(callbackId, p));
        registerMethod("post", (callbackId, p) -> doPost(callbackId, p));
    }

    /**
     * Copies every key of the optional headers object onto the connection; a missing or non-object
     * headers entry is ignored, and non-string values are sent in their toString form, so 5
     * becomes "5".
     */
    private void applyHeaders(URLConnection urlConn, JSONObject params) throws JSONException {
        JSONObject headers = null;
        try{
            headers = params.getJSONObject("headers");
        } catch (JSONException e) { }

        if (headers == null) return;

        for (Iterator<String> it = headers.keys(); it.hasNext();) {
            String name = it.next();
            String value = headers.get(name).toString();
            urlConn.setRequestProperty(name, value);
        }
    }

    private boolean doGet(String callbackId, final JSONObject p) {
        return performRequest(callbackId, p, "get");
    }

    /**
     * The method argument is "get" or "post"; it selects the whitelist key and, inside the thread,
     * whether output is enabled. The call returns true at once, before the request runs.
     */
    private boolean performRequest(String callbackId, final JSONObject p, String method) {
        String url = null;
        try {
            url = p.getString("url");
        }catch (JSONException e) { }
        // A missing url is reported as ILLEGAL_PARAMETER without starting a thread.
        if(url == null){
            sendEvent(callbackId, "ILLEGAL_PARAMETER");
            return true;
        }
        Uri uri = resolveUri(url);
        if (("get".equals(method) && !isWhitelisted(uri.toString(), "fenmero.http.get")) ||
            ("post".equals(method) && !isWhitelisted(uri.toString(), "fenmero.http.post"))) {
            sendEvent(callbackId, "WHITELIST_BLOCKED");
            return true;
        }
        url = uri.toString();
        final String urlString = url;
        // An optional method parameter replaces POST as the request verb, but only on the post
        // path; get always uses GET.
        final String overrideMethod = p.optString("method", null);

        // 通信はバックグラウンドスレッドで行う
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Timeout in milliseconds for both connect and read: a missing, non-integer, zero
                // or negative value falls back to 20000, so -1 becomes 20000.
                int timeout = 20000;
                try{
                    timeout = p.getInt("timeout");
                } catch (Exception e) { /* 指定してなければデフォルト値を使う */ timeout = 20000; }
                if(timeout <= 0)
                    timeout = 20000;
                HttpURLConnection urlConn = null;
                InputStream is = null;
                ByteArrayOutputStream baos = null;
                String result = null;
                try {
                    urlConn = (HttpURLConnection) (new URL(urlString)).openConnection();
                    // Only the post path sets doOutput, and that flag later decides whether
                    // writePostBody runs.
                    if (method.equals("post")) {
                        urlConn.setRequestMethod(overrideMethod == null ? "POST" : overrideMethod);
                        urlConn.setDoOutput(true);
                    } else {
                        urlConn.setRequestMethod("GET");
                    }
                    urlConn.setDoInput(true);
                    urlConn.setUseCaches(false);
                    urlConn.setReadTimeout(timeout);
                    urlConn.setConnectTimeout(timeout);
                    // Headers are applied before the body is written, so for multipart the
                    // Content-Type set here is replaced by writePostBody.
                    applyHeaders(urlConn, p);
                } catch (Exception e) {
                    // Setup failures end the thread here, before any connection is opened, so the
                    // disconnect below is not reached.
                    sendEvent(callbackId, "UNKNOWN_ERROR");
                    return;
                }
                try {
                    // Postリクエスト
                    if (urlConn.getDoOutput()) {
                        writePostBody(urlConn, p);
                    }
                    // コネクションを開く
                    urlConn.getResponseCode();
                    // getResponseCode sends the request and waits for the response; the content
                    // length is -1 when the server sends none, which selects the growable buffer
                    // below.
                    int responseLength = urlConn.getContentLength();

                    // 受信処理
                    String charset = parseCharset(urlConn.getHeaderField("Content-Type"));
                    // A FileNotFoundException from getInputStream, raised for 404-type statuses,
                    // switches to the error stream, so error bodies are still returned; if that
                    // stream is null, result stays null.
                    if (urlConn.getDoInput()) {
                        // 受信ストリームからバイト配列を生成する
                        try {
                            is = urlConn.getInputStream();
                        } catch (FileNotFoundException e) {
                            // 404系はgetErrorStream()
                            is = urlConn.getErrorStream();
                        }
                        if (null != is) {
                            final int bufSize = 4 * 1024;
                            byte[] buf = new byte[bufSize];
                            int count =0;
                            BufferedInputStream bis = new BufferedInputStream(is, bufSize);
                            if (responseLength > 0) {
                                baos = new ByteArrayOutputStream(responseLength);
                            } else {
                                baos = new ByteArrayOutputStream();
                            }
                            for(;;) {
                                count = bis.read(buf);
                                if (count < 0) {
                                    break;
                                }
                                baos.write(buf, 0, count);
                            }
                            baos.flush();
                            // A charset the platform does not support leaves result null, and
                            // decoding falls through to the platform default below.
                            if (null != charset) {
                                try {
                                    result = baos.toString(charset);
                                } catch (UnsupportedEncodingException e) {
                                }
                            }
                            if (null == result) {
                                result = baos.toString();
                            }
                        }
                    }
                    // The body is reported whatever the HTTP status; only exceptions become
                    // CONNECT_FAILED.
                    sendEventWithResult(callbackId, result);
                } catch (Exception e) {
                    sendEvent(callbackId, "CONNECT_FAILED");
                } finally {
                    if (null != baos) {
                        try { baos.close(); } catch (IOException e) { }
                    }
                    if (null != is) {
                        try { is.close(); } catch (IOException e) { }
                    }
                }
                urlConn.disconnect();
            }
        };
        thread.start();
        return true;
    }

    /**
     * Chooses one of three body formats: when the caller's Content-Type has base type
     * application/json, post is sent as UTF-8 JSON; otherwise a multipart body is written if
     * postFile is present; otherwise post is URL-encoded. In the JSON and URL-encoded modes a
     * missing post returns before the output stream is opened.
     */
    private void writePostBody(URLConnection urlConn, JSONObject p) throws IOException, JSONException {

        JSONObject post = null;
        try {
            post = p.getJSONObject("post");
        } catch (JSONException e) { }

        String boundary = createBoundary();
        JSONObject headers = null;
        try{
            headers = p.getJSONObject("headers");
        } catch (JSONException e) { }
        String requestContentType = null;
        if (headers != null) {
            for (Iterator<String> it = headers.keys(); it.hasNext();) {
                String name = it.next();
                // Header names are compared case-insensitively; if several match, the last one
                // iterated wins.
                if ("Content-Type".equalsIgnoreCase(name)) requestContentType = headers.optString(name, null);
            }
        }
        boolean isApplicationJson = false;
        {
            // Captures type/subtype as group 1 and allows trailing parameters, so
            // "application/json; charset=utf-8" yields group 1 "application/json".
            String contentType = "\\s*(([^\\/]+)\\/([^\\s;]+))(?:\\s*;\\s*[^;]*)*";

            do {
                if (requestContentType == null) break;
                Pattern p2 = Pattern.compile(contentType);
                Matcher match = p2.matcher(requestContentType);
                if (!match.matches() || match.groupCount() < 2) break;
                String baseType = match.group(1);

                if ("application/json".equalsIgnoreCase(baseType)) isApplicationJson = true;

            } while (false);
        }
        DataOutputStream dos = null;
        if (isApplicationJson) {
            if (post == null) return;
            dos = new DataOutputStream(urlConn.getOutputStream());
            dos.write(post.toString().getBytes("UTF-8"));
        } else {
            if (p.has("postFile")) {
                JSONArray postFiles = p.getJSONArray("postFile");
                // postメソッドの場合のみファイル付きのリクエストが可能
                urlConn.setRequestProperty("ENCTYPE", "multipart/form-data");
                urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                dos = new DataOutputStream(urlConn.getOutputStream());
                if (postFiles != null) {
                    int postFilesLength = postFiles.length();
                    for (int i = 0; i < postFilesLength; i++) {
                        JSONObject f = postFiles.getJSONObject(i);
                        String name = f.getString("name");
                        String fileName = f.getString("fileName");
                        String contentType = f.getString("contentType");
                        String dataString = f.getString("data");
                        // Each postFile entry needs name, fileName, contentType and Base64 data; a
                        // missing field throws JSONException, which performRequest reports as
                        // CONNECT_FAILED.
                        byte[] data = android.util.Base64.decode(dataString, android.util.Base64.DEFAULT);

                        // Each part is the boundary line, its headers, a blank line, the raw bytes
                        // and a closing CRLF; plain post fields follow as further parts.
                        dos.writeBytes("--" + boundary + "\r\n");
                        dos.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
                        dos.writeBytes("Content-Type: " + contentType + "\r\n\r\n");
                        dos.write(data);
                        dos.writeBytes("\r\n");
                    }
                }
                if (post != null) {
                    for (Iterator<String> it = post.keys(); it.hasNext(); ) {
                        String name = it.next();
                        String value = post.get(name).toString();
                        dos.writeBytes("--" + boundary + "\r\n");
                        dos.write(("Content-Disposition: form-data; name=\""+ name +"\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));

                    }
                }
                dos.writeBytes("--" + boundary + "--\r\n");
            } else {
                if (post == null) return;
                urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");
                dos = new DataOutputStream(urlConn.getOutputStream());
                // Builds name=value pairs joined by &, with both sides encoded as UTF-8; for
                // example {"a":"x y"} becomes a=x+y.
                for (Iterator<String> it = post.keys(); it.hasNext(); ) {
                    String name = it.next();
                    String value = post.optString(name, null);
                    dos.writeBytes(URLEncoder.encode(name, "UTF-8"));
                    if (value != null) {
                        dos.writeBytes("=" + URLEncoder.encode(value, "UTF-8"));
                    }
                    if (it.hasNext()) {
                        dos.writeBytes("&");
                    }
                }
            }
        }
        dos.flush();
        try { dos.close(); } catch (Exception e) {}
    }

    private boolean doPost(String callbackId, final JSONObject p) {
        return performRequest(callbackId, p, "post");
    }

    /**
     * Returns the value of the last charset parameter in a Content-Type header, or null when the
     * header is null, has no slash or gives charset no value. For "text/html; charset=UTF-8",
     * group 3 is "; charset=UTF-8" and the parameter pattern yields the name charset and the value
     * UTF-8.
     */
    private static String parseCharset(String contentType) {
        Pattern typePattern  = Pattern.compile("^\\s*([^\\/]*)\\/([^;]*)(.*)$");
        Pattern paramPattern = Pattern.compile("(?:;\\s*)([^\\s;=]+)\\s*(?:=\\s*([^\\s;]+))?");

        String charset = null;
        if (null != contentType) {
            Matcher typeMatcher = typePattern.matcher(contentType);
            if (typeMatcher.matches() && typeMatcher.groupCount() >= 3) {
                Matcher paramMatcher = paramPattern.matcher(typeMatcher.group(3));
                while (paramMatcher.find() && paramMatcher.groupCount() >= 1) {
                    String paramName  = paramMatcher.group(1);
                    String paramValue = paramMatcher.groupCount() >= 2 ? paramMatcher.group(2) : null;
                    if ("charset".equalsIgnoreCase(paramName)) {
                        charset = paramValue;
                    }
                }
            }
        }
        return charset;
    }
    private String createBoundary() {
        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        // nextInt(11) yields 0 to 10, so the boundary is 30 to 40 characters drawn from
        // boundaryChars.
        int boundaryLen = rand.nextInt(11) + 30; // とりま、30から40バイト
        for (int i=0; i<boundaryLen; ++i) {
            sb.append(boundaryChars[rand.nextInt(boundaryChars.length)]);
        }
        return sb.toString();
    }
}
