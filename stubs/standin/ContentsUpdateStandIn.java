/*
 * Stand-in for the contents update API, not the app's code. The app's update check asks Amazon
 * Cognito (GetCredentialsForIdentity) for temporary credentials, then sends a SigV4-signed POST to
 * the update API on API Gateway; neither can be had here. This server plays both on this machine
 * (through HttpsStandIn): it answers the credentials call with credentials that it makes, accepts
 * an update call only when it is signed with them, answers it with the latest contents that it was
 * given (build id, version, flags) and serves their zip for download, AES-256-CBC encrypted (PKCS#7,
 * zero IV, a new key per offer) with the key that it answers when the offer asks for encryption.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tests call offer at any time; it sets the served bytes and then the answer that names them, and
 * the update and download handlers read those volatile fields on the server's own threads. Each
 * access key id that the credentials call hands out is kept in a shared map. The update handler's
 * signature check looks the key up there, so an update is accepted only after a credentials call
 * to this same instance.
 */
public final class ContentsUpdateStandIn {

    public static final String COGNITO_HOST = "cognito-identity.ap-northeast-1.amazonaws.com";
    public static final String API_HOST = "contents-api.execute-api.ap-northeast-1.amazonaws.com";
    private static final String UPDATE_PATH = "/prod/contents/update";
    private static final String JSON = "application/x-amz-json-1.1";
    private static final String ZIP_PATH = "/prod/contents/archives/";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/([^/]+)/([^/]+)/([^/]+)/aws4_request, SignedHeaders=([^,]+), Signature=([0-9a-f]+)");

    private final HttpsServer server;
    /** Secret key and session token of each access key id that the credentials call gave out. */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile JSONObject latest;
    private volatile byte[] served;

    private ContentsUpdateStandIn() throws IOException {
        // Both host names map to one address, so one server answers both.
        server = HttpsStandIn.create(API_HOST);
        server.createContext("/", this::credentialsForIdentity);
        server.createContext(UPDATE_PATH, this::update);
        server.createContext(ZIP_PATH, this::download);
    }

    public static ContentsUpdateStandIn start() throws IOException {
        final ContentsUpdateStandIn standIn = new ContentsUpdateStandIn();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on the update call names these contents as the latest for the build. */
    public void offer(String buildUuid, long version, byte[] zip, boolean forceUpdate, boolean silentUpdate, boolean encrypted)
            throws GeneralSecurityException, JSONException {
        final JSONObject info = new JSONObject()
                .put("BuildUuid", buildUuid)
                .put("LatestVersion", version)
                .put("ContentsUrl", "https://" + API_HOST + ZIP_PATH + version + ".zip")
                .put("ForceUpdate", forceUpdate)
                .put("SilentUpdate", silentUpdate)
                .put("Encrypted", encrypted);
        byte[] body = zip;
        if (encrypted) {
            final byte[] key = new byte[32];
            random.nextBytes(key);
            final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            body = aes.doFinal(zip);
            info.put("EncryptKey", Base64.getEncoder().encodeToString(key));
        }
        served = body;
        latest = info;
    }

    private void credentialsForIdentity(HttpExchange exchange) throws IOException {
        final String request = new String(readBody(exchange), StandardCharsets.UTF_8);
        String identityId = null;
        try {
            identityId = new JSONObject(request).optString("IdentityId", null);
        } catch (JSONException e) {
        }
        // Any IdentityId gets fresh credentials here, whereas Cognito answers an identity it does
        // not know with ResourceNotFoundException.
        if (!"POST".equals(exchange.getRequestMethod()) || null == identityId
                || !"AWSCognitoIdentityService.GetCredentialsForIdentity".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
            HttpsStandIn.respond(exchange, 400, JSON, "{\"__type\":\"InvalidParameterException\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String accessKeyId = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        final String secretKey = UUID.randomUUID().toString() + UUID.randomUUID();
        final String sessionToken = UUID.randomUUID().toString();
        credentials.put(accessKeyId, new String[] {secretKey, sessionToken});
        try {
            final JSONObject answer = new JSONObject().put("IdentityId", identityId).put("Credentials", new JSONObject()
                    .put("AccessKeyId", accessKeyId)
                    .put("SecretKey", secretKey)
                    .put("SessionToken", sessionToken)
                    .put("Expiration", System.currentTimeMillis() / 1000 + 3600));
            HttpsStandIn.respond(exchange, 200, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void update(HttpExchange exchange) throws IOException {
        final byte[] body = readBody(exchange);
        if (!signedWithGivenCredentials(exchange, body)) {
            HttpsStandIn.respond(exchange, 403, JSON, "{\"message\":\"The request signature we calculated does not match the signature you provided.\"}"
                    .getBytes(StandardCharsets.UTF_8));
        } else if (null == latest) {
            HttpsStandIn.respond(exchange, 404, JSON, "{\"message\":\"No contents\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            HttpsStandIn.respond(exchange, 200, JSON, latest.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        final JSONObject info = latest;
        final byte[] zip = served;
        if (null == info || !exchange.getRequestURI().toString().equals(URI.create(info.optString("ContentsUrl")).getPath())) {
            HttpsStandIn.respond(exchange, 404, "application/zip", new byte[0]);
            return;
        }
        HttpsStandIn.respond(exchange, 200, "application/zip", zip);
    }

    /** SigV4: the signature of the request, computed again with the secret key of its access key id. */
    private boolean signedWithGivenCredentials(HttpExchange exchange, byte[] body) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Matcher auth = AUTHORIZATION.matcher(null == authorization ? "" : authorization);
        final String[] given = auth.matches() ? credentials.get(auth.group(1)) : null;
        // Credentials stay valid here past their Expiration, and X-Amz-Date is signed but its age
        // is never checked, whereas AWS rejects expired session tokens and requests signed too far
        // from the current time.
        if (null == given || !given[1].equals(exchange.getRequestHeaders().getFirst("X-Amz-Security-Token"))) {
            return false;
        }
        final URI uri = exchange.getRequestURI();
        final TreeMap<String, String> query = new TreeMap<>();
        if (null != uri.getRawQuery()) {
            for (String pair : uri.getRawQuery().split("&")) {
                query.put(pair.split("=", 2)[0], pair.contains("=") ? pair : pair + "=");
            }
        }
        final StringBuilder canonical = new StringBuilder()
                .append(exchange.getRequestMethod()).append('\n')
                .append(uri.getPath()).append('\n')
                .append(String.join("&", query.values())).append('\n');
        for (String name : auth.group(5).split(";")) {
            final String value = exchange.getRequestHeaders().getFirst(name);
            canonical.append(name).append(':').append(null == value ? "" : value.trim().replaceAll("\\s+", " ")).append('\n');
        }
        canonical.append('\n').append(auth.group(5)).append('\n').append(hex(sha256(body)));
        final String scope = auth.group(2) + "/" + auth.group(3) + "/" + auth.group(4) + "/aws4_request";
        final String stringToSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + given[0]).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {auth.group(2), auth.group(3), auth.group(4), "aws4_request"}) {
            key = hmac(key, part);
        }
        return hex(hmac(key, stringToSign)).equals(auth.group(6));
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        final StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }
}
