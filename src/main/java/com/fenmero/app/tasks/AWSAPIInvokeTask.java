/*
 * Sends HTTP requests to AWS endpoints on a background thread, signing each one with AWS Signature
 * Version 4 using temporary credentials. For each Param, doInBackground calls performRequest,
 * which first asks the Cognito identity service for credentials through fetchCredentials and then
 * builds and sends the signed request in sendSignedRequest. The region and service come from the
 * target URL's host. All Params write into one shared Result, and the loop stops at the first
 * request that cannot be prepared or signed. A weakly held Listener gets the AsyncTask lifecycle
 * callbacks on the main thread.
 */
package com.fenmero.app.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on a single AsyncTask execution; the Param, Progress and Result inner classes are
 * non-static, so instances are created through an enclosing task object.
 */
public final class AWSAPIInvokeTask extends AsyncTask<AWSAPIInvokeTask.Param, AWSAPIInvokeTask.Progress, AWSAPIInvokeTask.Result> {
    private final static String TAG = "Fenmero_" + AWSAPIInvokeTask.class.getSimpleName();

    /**
     * The timestamp goes into X-Amz-Date and the string to sign, and the eight-digit date stamp
     * goes into the credential scope and the key derivation; sendSignedRequest formats both from
     * one Date so they agree.
     */
    private static final SimpleDateFormat sDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    static {
        // The trailing 'Z' in the pattern is only a literal, so the zone must be set here; without
        // it local time would be labelled as UTC and the signed timestamp would be off by the
        // device's offset.
        sDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * A weak reference keeps the task from holding the listener alive; once the listener is
     * collected, every callback returns without doing anything.
     */
    private WeakReference<Listener> listenerRef;

    /**
     * Only Host, Date, Content-MD5 and names starting with x-amz (in any case) enter the canonical
     * request, so other caller headers such as Content-Type are sent but not signed; a null name
     * would throw from toLowerCase.
     */
    private static boolean isSignedHeader(final String key) {
        return ("Host".equalsIgnoreCase(key) ||
                "Date".equalsIgnoreCase(key) ||
                "Content-MD5".equalsIgnoreCase(key) ||
                key.toLowerCase().startsWith("x-amz"));
    }

    /**
     * Returns null instead of throwing when HmacSHA256 is unavailable or the key is rejected, and
     * every caller treats null as a signing failure.
     */
    private static byte[] hmacSha256(@NonNull final byte[] key, @NonNull final String stringToSign) {
        byte[] signature = null;
        try {
            final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            final SecretKeySpec secret_key = new SecretKeySpec(key, sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);
            signature = sha256_HMAC.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException | InvalidKeyException ignored) {
        }
        return signature;
    }

    // AWS Signature V4 key derivation: date -> region -> service -> "aws4_request"
    private static byte[] deriveSigningKey(
            @NonNull final String secretKey,
            @NonNull final String dateStamp,
            @NonNull final String region,
            @NonNull final String service
    ) {
        // Each HMAC output becomes the key for the next step, starting from "AWS4" plus the
        // secret; a null at any step makes the whole derivation return null, and sendSignedRequest
        // then returns false.
        final byte[] kDate = hmacSha256(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
        if (null == kDate) return null;
        final byte[] kRegion = hmacSha256(kDate, region);
        if (null == kRegion) return null;
        final byte[] kService = hmacSha256(kRegion, service);
        if (null == kService) return null;
        final byte[] kSigning = hmacSha256(kService, "aws4_request");
        if (null == kSigning) return null;
        return kSigning;
    }


    /**
     * Masking with 0xff stops negative bytes from sign-extending, so byte -1 becomes "ff" and 10
     * becomes "0a"; the output is twice the input length, 64 characters for a SHA-256 digest.
     */
    private static String toHex(byte[] data) {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(Locale.ENGLISH, "%02x", (b & 0xff)));
        }
        return sb.toString();
    }

    // <api>.<service>.<region>.amazonaws.com
    private static final Pattern HOST_PATTERN = Pattern.compile("^([^.]+)\\.([^.]+)\\.([^.]+)\\.amazonaws\\.com");

    /**
     * The region is the third label, or null when the host does not match.
     */
    private static String regionFromHost(@NonNull final String host) {
        final Matcher matcher = HOST_PATTERN.matcher(host);
        if (matcher.matches()) {
            return matcher.group(3);
        }
        return null;
    }

    /**
     * The service is the second label, or null when the host does not match.
     */
    private static String serviceFromHost(@NonNull final String host) {
        final Matcher matcher = HOST_PATTERN.matcher(host);
        if (matcher.matches()) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Gives the lowercase hex of the digest, or null if SHA-256 is unavailable.
     */
    private static String sha256Hex(@NonNull final byte[] data) {
        String hex = null;
        try {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(data);
            hex = toHex(sha256.digest());
        } catch (NoSuchAlgorithmException ignored) {
        }
        return hex;
    }

    /**
     * Returns null for a malformed URL, an I/O failure, a non-HTTP connection, or a method that
     * setRequestMethod rejects, since its ProtocolException is an IOException; openConnection does
     * not connect yet, so callers can still set properties.
     */
    private static HttpURLConnection openHttpConnection(@NonNull final String url, @NonNull final String method) {
        HttpURLConnection connection = null;
        try {
            final URL u = new URL(url);
            final URLConnection c = u.openConnection();
            if (c instanceof HttpURLConnection) {
                connection = (HttpURLConnection) c;
            }
            if (null != connection) {
                connection.setRequestMethod(method);
            }
        } catch (IOException ignored) {
            connection = null;
        }
        return connection;
    }

    /**
     * Builds the UTF-8 bytes of a JSON object with one IdentityId field, or null if JSONObject.put
     * throws.
     */
    private static byte[] buildIdentityRequestBody(@NonNull final String identityId) {
        byte[] data = null;
        try {
            final JSONObject body = new JSONObject();
            body.put("IdentityId", identityId);
            final String json = body.toString();
            data = json.getBytes(StandardCharsets.UTF_8);
        } catch (JSONException ignored) {
        }
        return data;
    }

    private static String buildCognitoEndpoint(@NonNull final String rawUrl) {
        final Uri uri = Uri.parse(rawUrl);
        final String host = uri.getAuthority();
        if (TextUtils.isEmpty(host)) return null;
        final String region = regionFromHost(host);
        if (null == region) return null;
        return "https://cognito-identity." + region + ".amazonaws.com";
    }

    private static String buildAuthorizationHeader(
            @NonNull final String accessKeyId,
            @NonNull final String scope,
            @NonNull final String signedHeaders,
            @NonNull final String signature
    ) {
        // Produces "AWS4-HMAC-SHA256 Credential=<key id>/<date>/<region>/<service>/aws4_request,
        // SignedHeaders=host;x-amz-date;x-amz-security-token, Signature=<64 hex>" for a request
        // with no extra signed headers.
        return "AWS4-HMAC-SHA256 Credential=" + accessKeyId + "/" + scope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
    }

    /**
     * Every header must be set before signing, because the canonical request is read back from
     * getRequestProperties; only Authorization is added afterwards. Returns false only for setup
     * or signing failures; once sending starts it returns true even if the network fails, leaving
     * httpStatus at 0.
     */
    private boolean sendSignedRequest(
            @NonNull final Param param,
            @NonNull final Result result,
            @NonNull final Credentials credentials
    ) {
        final HttpURLConnection connection = openHttpConnection(param.url, param.method);
        if (null == connection) return false;

        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx status is reported in the Result as it is.
        connection.setInstanceFollowRedirects(false);

        if (null != param.headers) {
            for (Map.Entry<String, String> header : param.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // The empty Authorization value is not a signed header, so it stays out of the canonical
        // request; the real value overwrites it after signing.
        connection.setRequestProperty("Authorization", "");

        final byte[] body = (null == param.body) ? null : param.body.getBytes(StandardCharsets.UTF_8);

        final Uri parsed = Uri.parse(param.url);
        final String host = parsed.getAuthority();
        // These checks return false before any bytes are sent, for example when the authority
        // carries a port and the host pattern fails.
        if (TextUtils.isEmpty(host)) return false;
        final String service = serviceFromHost(host);
        final String region = regionFromHost(host);
        if (null == region || null == service) return false;

        // One Date feeds both formats, so the scope date and the timestamp cannot land on
        // different days around midnight.
        final Date date = new Date();
        final String isoDate = sDateFormat.format(date);
        final String isoDateTime = sDateTimeFormat.format(date);
        final String path = parsed.getPath();

        connection.setRequestProperty("X-Amz-Date", isoDateTime);
        connection.setRequestProperty("X-Amz-Security-Token", credentials.sessionToken);
        // The Host value comes from the URL's authority, so what is signed matches what the
        // connection sends.
        connection.setRequestProperty("Host", connection.getURL().getAuthority());

        // Canonical request: method, path, sorted query, signed headers, header list, payload hash
        final StringBuilder canonicalRequestBuilder = new StringBuilder();
        canonicalRequestBuilder.append(param.method).append("\n").append(path).append("\n");

        final TreeMap<String, String> sortedQueryEntries = new TreeMap<>();
        final String encodedQuery = parsed.getEncodedQuery();
        if (null != encodedQuery) {
            // Each match is a name or name=value pair; the TreeMap is keyed by name but stores the
            // whole pair, so "b=2&a=1" becomes "a=1&b=2", a valueless "flag" stays as it is, and a
            // repeated name keeps only its last pair.
            final Matcher matcher = Pattern.compile("([^?=&]+)(=([^&]*))?").matcher(encodedQuery);
            while (matcher.find()) {
                sortedQueryEntries.put(matcher.group(1), matcher.group(0));
            }
        }

        canonicalRequestBuilder.append(TextUtils.join("&", sortedQueryEntries.values())).append("\n");

        final TreeMap<String, String> headersToSign = new TreeMap<>();
        // At this point the properties hold host, x-amz-date, x-amz-security-token and any
        // matching caller headers; the TreeMap sorts the lowercase names, runs of whitespace
        // collapse to one space, and for a name with several values the last one is kept.
        for (Map.Entry<String, List<String>> headerEntry : connection.getRequestProperties().entrySet()) {
            for (String value : headerEntry.getValue()) {
                final String name = headerEntry.getKey();
                if (!isSignedHeader(name)) continue;
                final String lowerName = name.toLowerCase().replaceAll("\\s+", " ");
                String sanitizedValue = "";
                if (null != value) {
                    sanitizedValue = value.replaceAll("\\s+", " ");
                }
                headersToSign.put(lowerName, lowerName + ":" + sanitizedValue);
            }
        }

        // join leaves no trailing newline, so the first "\n" ends the last header line and the
        // second makes the blank line before the signed-header list.
        canonicalRequestBuilder.append(TextUtils.join("\n", headersToSign.values())).append("\n").append("\n");
        canonicalRequestBuilder.append(TextUtils.join(";", headersToSign.keySet())).append("\n");
        // A null body is hashed as empty input, so requests without a body still carry the SHA-256
        // of zero bytes.
        canonicalRequestBuilder.append(sha256Hex(null == body ? "".getBytes(StandardCharsets.UTF_8): body));

        final String canonicalRequest = canonicalRequestBuilder.toString();
        // The scope must use the same date, region and service as deriveSigningKey, or the server
        // will compute a different key.
        final String credentialScope = isoDate + "/" + region + "/" + service + "/aws4_request";
        final String stringToSign = "AWS4-HMAC-SHA256\n" + isoDateTime + "\n" + credentialScope + "\n" + sha256Hex(canonicalRequest.getBytes(StandardCharsets.UTF_8));

        final byte[] signingKey = deriveSigningKey(credentials.secretKey, isoDate, region, service);
        if (null == signingKey) return false;
        final byte[] sigBytes = hmacSha256(signingKey, stringToSign);
        if (null == sigBytes) return false;
        final String sigHex = toHex(sigBytes);
        final String signedHeaders = TextUtils.join(";", headersToSign.keySet());
        connection.setRequestProperty("Authorization", buildAuthorizationHeader(credentials.accessKeyId, credentialScope, signedHeaders, sigHex));

        OutputStream os;
        InputStream is;

        int responseCode = 0;

        connection.setDoInput(true);

        // Fixed-length streaming sends a Content-Length equal to the body's byte count instead of
        // chunking; write errors are swallowed and the status is still read.
        if (null != body) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);

            os = null;
            try {
                os = connection.getOutputStream();
                os.write(body);
                os.flush();
            } catch (SocketTimeoutException ignored) {
            } catch (IOException ignored) {
            } finally {
                try {
                    if (null != os) os.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            connection.setDoOutput(false);
        }

        try {
            // getResponseCode sends the request if it has not gone yet; on IOException the status
            // stays 0.
            responseCode = connection.getResponseCode();
        } catch (IOException ignored) {
        }

        is = null;
        try {
            is = connection.getInputStream();
            if (null != is) {
                final StringBuilder responseContent = new StringBuilder();
                BufferedReader br =
                        new BufferedReader(
                                new InputStreamReader(is));
                String responseLine = null;
                // Lines are joined back with "\n", so a non-empty response always ends with a
                // newline; the reader uses the default charset.
                while ((responseLine = br.readLine()) != null) {
                    responseContent.append(responseLine);
                    responseContent.append("\n");
                }
                result.response = responseContent.toString();
            }
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {
        } finally {
            try {
                if (null != is) is.close();
            } catch (IOException ignored) {
            }
        }

        // The error body is drained but not used
        is = null;
        try {
            is = connection.getErrorStream();
            if (null != is) {
                final StringBuilder responseContent = new StringBuilder();
                BufferedReader br =
                        new BufferedReader(
                                new InputStreamReader(is));
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    responseContent.append(responseLine);
                    responseContent.append("\n");
                }
            }
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {
        } finally {
            try {
                if (null != is) is.close();
            } catch (IOException ignored) {
            }
        }

        connection.disconnect();
        // The status is recorded even when it is 0, which tells the caller that no response was
        // read.
        result.httpStatus = responseCode;
        return true;
    }

    private boolean performRequest(
            @NonNull final Param param,
            @NonNull final Result result
    ) {
        // Credentials are fetched again for every Param; nothing is kept between requests.
        final Credentials credentials = fetchCredentials(param, result);
        if (null == credentials) return false;
        return sendSignedRequest(param, result, credentials);
    }

    // Calls Cognito GetCredentialsForIdentity for temporary credentials
    private Credentials fetchCredentials(@NonNull final Param param, @NonNull final Result result) {
        final String endpoint = buildCognitoEndpoint(param.url);
        if (null == endpoint) return null;
        final byte[] body = buildIdentityRequestBody(param.cognitoIdentityId);
        if (null == body) return null;
        // This POST carries no Authorization header; the identity id in the body is its only
        // input.
        final HttpURLConnection connection = openHttpConnection(endpoint, "POST");
        if (null == connection) return null;
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Content-Type and X-Amz-Target together select the JSON 1.1 GetCredentialsForIdentity
        // operation.
        connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
        connection.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityService.GetCredentialsForIdentity");
        connection.setRequestProperty("X-Amz-Date", sDateTimeFormat.format(new Date()));
        connection.setFixedLengthStreamingMode(body.length);

        OutputStream os = null;
        InputStream is = null;

        int responseCode = 0;

        try {
            os = connection.getOutputStream();
            os.write(body);
            os.flush();
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {
        } finally {
            try {
                if (null != os) os.close();
            } catch (IOException ignored) {
            }
        }

        try {
            responseCode = connection.getResponseCode();
        } catch (IOException ignored) {
        }

        // Stays "" when getInputStream throws, for example on an error status, and the status
        // check below then skips parsing.
        String response = "";
        try {
            final StringBuilder responseContent = new StringBuilder();
            is = connection.getInputStream();
            BufferedReader br =
                    new BufferedReader(
                            new InputStreamReader(is));
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                responseContent.append(responseLine);
                responseContent.append("\n");
            }
            response = responseContent.toString();
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {
        } finally {
            try {
                if (null != is) is.close();
            } catch (IOException ignored) {
            }
        }

        // The error body is drained but not used
        try {
            is = connection.getErrorStream();
            if (null != is) {
                final StringBuilder responseContent = new StringBuilder();
                BufferedReader br =
                        new BufferedReader(
                                new InputStreamReader(is));
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    responseContent.append(responseLine);
                    responseContent.append("\n");
                }
            }
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {
        } finally {
            try {
                if (null != is) is.close();
            } catch (IOException ignored) {
            }
        }

        Credentials credentials = null;
        // Only 200 or 201 is parsed; a missing "Credentials" object throws JSONException and
        // yields null, while missing fields inside it become "" or 0 in the Credentials
        // constructor.
        if (HttpURLConnection.HTTP_OK == responseCode
                ||
                HttpURLConnection.HTTP_CREATED == responseCode) {
            try {
                final JSONObject json = new JSONObject(response);
                final JSONObject creds = json.getJSONObject("Credentials");
                credentials = new Credentials(creds);

            } catch (JSONException ignored) {
            }
        }

        connection.disconnect();

        return credentials;
    }

    @Override
    public Result doInBackground(Param... params) {
        // Every Param writes into the same Result and options is replaced each time, so the Result
        // describes the last attempted Param; with no Params it holds status 0 and null fields.
        final int count = params.length;
        Result result = new Result();
        for (int i = 0; i < count; i++) {
            Param param = params[i];
            result.options = param.options;
            if (!performRequest(param, result)) {
                break;
            }
        }
        return result;
    }

    /**
     * Passing null clears the listener, so later callbacks do nothing.
     */
    public void setListener(final Listener listener){
        if(null != listener){
            this.listenerRef = new WeakReference<Listener>(listener);
        }else{
            this.listenerRef = null;
        }
    }

    @Override
    protected void onCancelled(final Result result) {
        if(null == this.listenerRef){
            return;
        }
        final Listener listener = this.listenerRef.get();
        if(null == listener){
            return;
        }
        listener.onTaskCancelled(this, result);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        if(null == this.listenerRef){
            return;
        }
        final Listener listener = this.listenerRef.get();
        if(null == listener){
            return;
        }
        listener.onTaskProgress(this, values);
    }

    @Override
    protected void onPostExecute(Result result) {
        if(null == this.listenerRef){
            return;
        }
        final Listener listener = this.listenerRef.get();
        if(null == listener){
            return;
        }
        listener.onTaskFinished(this, result);
    }

    @Override
    protected void onPreExecute() {
        if(null == this.listenerRef){
            return;
        }
        final Listener listener = this.listenerRef.get();
        if(null == listener){
            return;
        }
        listener.onTaskStarted(this);
    }

    /**
     * AsyncTask runs these on the main thread; onTaskStarted comes before any request, and exactly
     * one of onTaskFinished or onTaskCancelled comes at the end.
     */
    public interface Listener{
        void onTaskStarted(final AWSAPIInvokeTask task);
        void onTaskFinished(final AWSAPIInvokeTask task, final Result result);
        void onTaskProgress(final AWSAPIInvokeTask task, final Progress... progress);
        void onTaskCancelled(final AWSAPIInvokeTask task, final Result result);
    }

    /**
     * url must have an amazonaws.com host of the form the host pattern expects; method must be
     * accepted by setRequestMethod; a null body means nothing is written; headers may be null.
     */
    public class Param {
        public Object options;
        public String url;
        public String method;
        public String cognitoIdentityId;
        public Map<String, String> headers;
        public String body;
    }

    public class Progress{
        public Object options;
    }

    /**
     * httpStatus is 0 when no status was read, and response holds the body of the most recent
     * successful read.
     */
    public class Result {
        public int httpStatus;
        public Object options;
        public String response;
    }

    /**
     * Built from the "Credentials" object of the Cognito response; accessKeyId, secretKey and
     * sessionToken feed the signature, the Authorization header and X-Amz-Security-Token.
     */
    private static final class Credentials {
        final String accessKeyId;
        final String secretKey;
        final String sessionToken;
        final long expiration;

        Credentials(final JSONObject jsonObject) {
            this.accessKeyId = jsonObject.optString("AccessKeyId", "");
            this.secretKey = jsonObject.optString("SecretKey", "");
            this.sessionToken = jsonObject.optString("SessionToken", "");
            this.expiration = jsonObject.optLong("Expiration", 0);
        }
    }
}
