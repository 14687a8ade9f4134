/*
 * Bridges named calls such as "keyExists", "encrypt" and "digest" to key-store, cipher, digest and
 * HMAC helpers, and answers each call through its callbackId. Every handler reads a JSONObject of
 * options, turns text fields into bytes with the shared "encoding" option, and picks an algorithm
 * from fixed string tables. Each handler ends by calling reply, sendEventWithResult, sendEvent
 * with an error map, or notifyWeb. Encrypt and decrypt calls that name a keyAlias use
 * KeyStoreManager key pairs, while calls without one fall to processData; the file calls go to
 * processFile and refuse a keyAlias, taking raw key and iv bytes for DES or AES instead.
 * Decryption with a key that needs user authentication is answered later, from a biometric
 * authenticator callback.
 */
package com.fenmero.app.api.security;

import android.content.Context;
import android.util.Base64;

import com.fenmero.app.addon.biometrics.AuthenticatorListener;
import com.fenmero.app.addon.biometrics.IAuthenticator;
import com.fenmero.app.addon.biometrics.IBiometrics;
import com.fenmero.app.addon.core.AddonManager;
import com.fenmero.app.addon.core.IFenmeroAddon;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.crypto.AES;
import com.fenmero.app.crypto.DES;
import com.fenmero.app.crypto.MD5;
import com.fenmero.app.crypto.SHA;
import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler registered in the constructor returns true on all of its paths, and reports its
 * outcome only through the callback methods inherited from ApiBase.
 */
public final class Security extends ApiBase {

    private static final String logTag
            = "Fenmero_" + Security.class.getSimpleName();

    /**
     * Text form of byte fields in both directions. Only BASE64 actually converts anything; NONE
     * makes both decodeBytes and encodeBytes return null.
     */
    private enum Encoding {
        NONE,
        BASE64;
    }

    /**
     * Codes sent in the "code" field of an error map, each of them negative. Only some failure
     * paths use them; the others go to notifyWeb instead.
     */
    private enum Error {
        INVALID_ARGUMENTS(-1),
        UNSUPPORTED(-2),
        NOT_ENROLLED(-3),
        KEY_NOT_FOUND(-4),
        CANCELLED(-5);

        final int code;

        private Error(int code) {
            this.code = code;
        }
    }

    /**
     * Set only when the "Biometrics" addon exists and implements IBiometrics. It stays null
     * otherwise, and decrypt then reports UNSUPPORTED for keys that need user authentication.
     */
    private IBiometrics biometrics;
    public Security(Context context) {
        super(context);
        // Each name maps a call to the handler of the same name; the lambda passes the callbackId
        // and the options through unchanged.
        registerMethod("keyExists", (__callbackId, args) -> Security.this.keyExists(__callbackId, args));

        registerMethod("generateKey", (__callbackId, args) -> Security.this.generateKey(__callbackId, args));

        registerMethod("getKeyInfo", (__callbackId, args) -> Security.this.getKeyInfo(__callbackId, args));

        registerMethod("deleteKey", (__callbackId, args) -> Security.this.deleteKey(__callbackId, args));

        registerMethod("encrypt", (__callbackId, args) -> Security.this.encrypt(__callbackId, args));

        registerMethod("decrypt", (__callbackId, args) -> Security.this.decrypt(__callbackId, args));

        registerMethod("encryptFile", (__callbackId, args) -> Security.this.encryptFile(__callbackId, args));

        registerMethod("decryptFile", (__callbackId, args) -> Security.this.decryptFile(__callbackId, args));

        registerMethod("digest", (__callbackId, args) -> Security.this.digest(__callbackId, args));

        registerMethod("digestFile", (__callbackId, args) -> Security.this.digestFile(__callbackId, args));

        registerMethod("hmac", (__callbackId, args) -> Security.this.hmac(__callbackId, args));

        // The instanceof check also covers a missing addon, because null is never an instance, and
        // in that case biometrics stays null.
        IFenmeroAddon biometricsAddon = AddonManager.getInstance().getAddon("Biometrics");
        if (biometricsAddon instanceof IBiometrics) {
            this.biometrics = (IBiometrics) biometricsAddon;
        }
    }

    /**
     * Reads "encoding" from the options. Null options, an absent option, or any value other than
     * the exact strings "NONE" and "BASE64" all give NONE. For example, "base64" in lower case
     * gives NONE, so the byte fields then fail to decode.
     */
    private static Encoding parseEncoding(final JSONObject options) {
        if (null != options) {
            String encoding = options.optString("encoding", null);
            if (null != encoding) {
                switch (encoding) {
                    case "NONE":
                        return Encoding.NONE;
                    case "BASE64":
                        return Encoding.BASE64;
                }
            }
        }
        return Encoding.NONE;
    }

    /**
     * Turns result bytes into an answer value. Only BASE64 yields a string, with no line breaks;
     * for NONE or null bytes the result is null, and callers then take their failure path or leave
     * out "data".
     */
    private static Object encodeBytes(final byte[] bytes, final Encoding encoding) {
        if (null == bytes) return null;
        Object value = null;
        switch (encoding) {
            case BASE64: {
                value = Base64.encodeToString(bytes, Base64.NO_WRAP);
                break;
            }
        }
        return value;
    }

    private static HashMap<String, Object> errorToMap(final Error error) {
        return Security.errorToMapWithMessage(error, null);
    }

    /**
     * Builds the error payload with "code" always present and "message" only when one is given.
     * errorToMap passes null, so its maps carry the code alone.
     */
    private static HashMap<String, Object> errorToMapWithMessage(final Error error, final String message) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", error.code);
        if (null != message) {
            map.put("message", message);
        }
        return map;
    }

    /**
     * Inverse of encodeBytes for one JSON value: only a String under BASE64 decodes. A number, an
     * array, null or the NONE encoding all give null, which callers treat as missing input.
     */
    private static byte[] decodeBytes(final Object string, final Encoding encoding) {
        byte[] bytes = null;
        switch (encoding) {
            case BASE64: {
                if (string instanceof String) {
                    bytes = Base64.decode((String) string, Base64.NO_WRAP);
                }
                break;
            }
        }
        return bytes;
    }

    /**
     * Fetches a byte field using the options' own encoding, so value, key and iv must all share
     * one encoding. A missing key makes get throw JSONException, which is swallowed, so the result
     * is null.
     */
    private static byte[] extractBytes(final JSONObject options, final String key) {
        byte[] bytes = null;
        if (null == options) {
            return bytes;
        }

        Encoding encoding = parseEncoding(options);

        try {
            Object object = options.get(key);
            bytes = decodeBytes(object, encoding);
        } catch (JSONException e) {
        }

        return bytes;
    }

    /**
     * Returns null both when options is null and when "keyAlias" is absent. A non-null alias
     * therefore also proves options is non-null, and handlers rely on that before reading more
     * fields.
     */
    private static String getKeyAlias(final JSONObject options) {
        String keyAlias = null;
        if (null != options) {
            keyAlias = options.optString("keyAlias", null);
        }
        return keyAlias;
    }

    private static byte[] extractValue(final JSONObject options) {
        return extractBytes(options, "value");
    }

    /**
     * Answers INVALID_ARGUMENTS when there is no alias, a plain reply when KeyStoreManager returns
     * a pair, and notifyWeb otherwise.
     */
    private boolean generateKey(final String callbackId, final JSONObject options) {
        String keyAlias = Security.getKeyAlias(options);
        if (null == keyAlias) {
            sendEvent(callbackId, Security.errorToMap(Error.INVALID_ARGUMENTS));
            return true;
        }

        // options is non-null here, because getKeyAlias returned an alias.
        boolean userAuthenticationRequired = options.optBoolean("userAuthenticationRequired", false);

        SecurityKeyPairOptions params = new SecurityKeyPairOptions();
        params.userAuthenticationRequired = userAuthenticationRequired;
        // Only this handler sets create; the lookups elsewhere pass null options to getKeyPair.
        params.create = true;

        SecurityKeyPair securityKeyPair = null;
        securityKeyPair = KeyStoreManager.getInstance().getKeyPair(keyAlias, params);
        if (null != securityKeyPair) {
            reply(callbackId);
        } else {
            notifyWeb(callbackId);
        }
        return true;
    }

    private boolean getKeyInfo(final String callbackId, final JSONObject options) {
        HashMap<String, Object> map = null;
        String keyAlias = Security.getKeyAlias(options);
        if (null == keyAlias) {
            sendEvent(callbackId, Security.errorToMap(Error.INVALID_ARGUMENTS));
            return true;
        }
        SecurityKeyPair securityKeyPair = null;
        securityKeyPair = KeyStoreManager.getInstance().getKeyPair(keyAlias, null);

        if (null != securityKeyPair) {
            // Sends the pair's info map as the result. A null pair and a null map both fall
            // through to notifyWeb.
            map = securityKeyPair.getKeyInfoMap();
            if (null != map) {
                sendEventWithResult(callbackId, map);
                return true;
            }
        }

        notifyWeb(callbackId);
        return true;
    }

    /**
     * Unlike generateKey and getKeyInfo, a missing alias here goes to notifyWeb rather than
     * INVALID_ARGUMENTS.
     */
    private boolean deleteKey(final String callbackId, final JSONObject options) {
        String keyAlias = Security.getKeyAlias(options);
        if (null == keyAlias) {
            notifyWeb(callbackId);
            return true;
        }

        KeyStore keyStore = KeyStoreManager.getInstance().getKeyStore();
        try {
            if (null != keyStore) {
                // The reply is sent only when deleteEntry returns without a KeyStoreException. A
                // thrown exception, or a null keyStore, leads to notifyWeb instead.
                keyStore.deleteEntry(keyAlias);
                reply(callbackId);
                return true;
            }
        } catch (KeyStoreException e) {
        }
        notifyWeb(callbackId);
        return true;
    }

    /**
     * Hashes the decoded "value" and answers with the encoded digest. A null value also means
     * options was null, so options is non-null from here on.
     */
    private boolean digest(final String callbackId, final JSONObject options) {
        Object object = null;

        byte[] bytes = Security.extractValue(options);
        if (null == bytes) {
            notifyWeb(callbackId);
            return true;
        }

        Encoding encoding = parseEncoding(options);

        byte[] digest = null;

        // Algorithm names are matched exactly. "MD5" goes to MD5 and the five SHA names map to
        // SHA.Type; any other name, or an absent one, ends with notifyWeb before any hashing.
        String digestAlgorithm = options.optString("algorithm", null);
        if ("MD5".equals(digestAlgorithm)) {
            digest = MD5.digest(bytes);
        } else {
            SHA.Type type = null;
            if ("SHA1".equals(digestAlgorithm)) {
                type = SHA.Type.SHA1;
            } else if ("SHA224".equals(digestAlgorithm)) {
                type = SHA.Type.SHA224;
            } else if ("SHA256".equals(digestAlgorithm)) {
                type = SHA.Type.SHA256;
            } else if ("SHA384".equals(digestAlgorithm)) {
                type = SHA.Type.SHA384;
            } else if ("SHA512".equals(digestAlgorithm)) {
                type = SHA.Type.SHA512;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            digest = SHA.digest(type, bytes);
        }

        // With encoding NONE, encodeBytes returns null, so only BASE64 calls receive a digest
        // here.
        object = Security.encodeBytes(digest, encoding);
        if (null != object) {
            sendEventWithResult(callbackId, object);
        } else {
            notifyWeb(callbackId);
        }

        return true;
    }

    /**
     * Uses the same algorithm table as digest, but hashes a file whose "src" URL is mapped to a
     * local path by UrlUtility. The encoding option only affects the output here.
     */
    private boolean digestFile(final String callbackId, final JSONObject options) {
        Object object = null;

        String path = options.optString("src", null);
        if (null == path) {
            notifyWeb(callbackId);
            return true;
        }

        File srcFile = new File(UrlUtility.toLocalPath(path));

        Encoding encoding = parseEncoding(options);

        byte[] digest = null;

        String digestAlgorithm = options.optString("algorithm", null);
        if ("MD5".equals(digestAlgorithm)) {
            digest = MD5.digestFile(srcFile);
        } else {
            SHA.Type type = null;
            if ("SHA1".equals(digestAlgorithm)) {
                type = SHA.Type.SHA1;
            } else if ("SHA224".equals(digestAlgorithm)) {
                type = SHA.Type.SHA224;
            } else if ("SHA256".equals(digestAlgorithm)) {
                type = SHA.Type.SHA256;
            } else if ("SHA384".equals(digestAlgorithm)) {
                type = SHA.Type.SHA384;
            } else if ("SHA512".equals(digestAlgorithm)) {
                type = SHA.Type.SHA512;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            digest = SHA.digestFile(type, srcFile);
        }

        object = Security.encodeBytes(digest, encoding);
        if (null != object) {
            sendEventWithResult(callbackId, object);
        } else {
            notifyWeb(callbackId);
        }

        return true;
    }

    /**
     * Has two paths. Without a keyAlias the call is handed to processData as encryption; with one,
     * the stored pair encrypts and the answer carries both "keyAlias" and "data".
     */
    private boolean encrypt(final String callbackId, final JSONObject options) {
        Encoding encoding = parseEncoding(options);

        // processData decodes the value again on its own; this early check makes a missing value
        // fail here, before the alias is even looked at.
        byte[] bytes = Security.extractValue(options);
        if (null == bytes) {
            notifyWeb(callbackId);
            return true;
        }

        String keyAlias = Security.getKeyAlias(options);
        if (null == keyAlias) {
            return processData(callbackId, options, true);
        }

        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
        SecurityKeyPair securityKeyPair = null;

        // A missing pair leaves encrypted null and goes to notifyWeb, unlike decrypt, which sends
        // KEY_NOT_FOUND in that case.
        securityKeyPair = keyStoreManager.getKeyPair(keyAlias, null);

        byte[] encrypted = null;
        if (null != securityKeyPair) {
            encrypted = securityKeyPair.encrypt(bytes);
        }

        Object object = null;
        if (null != encrypted) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("keyAlias", keyAlias);

            // If encoding is NONE, "data" is left out, but the map holding "keyAlias" is still
            // sent as a result.
            object = Security.encodeBytes(encrypted, encoding);
            if (null != object) {
                map.put("data", object);
            }

            sendEventWithResult(callbackId, map);
        } else {
            notifyWeb(callbackId);
        }

        return true;
    }

    /**
     * Decrypts either with raw keys through processData or with a stored key pair. A pair that
     * needs user authentication is used only after a biometric prompt succeeds, so the answer can
     * arrive after this method returns.
     */
    private boolean decrypt(final String callbackId, final JSONObject options) {
        Encoding encoding = parseEncoding(options);

        byte[] bytes = Security.extractValue(options);
        if (null == bytes) {
            notifyWeb(callbackId);
            return true;
        }

        String keyAlias = Security.getKeyAlias(options);
        if (null == keyAlias) {
            return processData(callbackId, options, false);
        }

        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
        SecurityKeyPair securityKeyPair = null;

        securityKeyPair = keyStoreManager.getKeyPair(keyAlias, null);

        if (null == securityKeyPair) {
            Error error = Error.KEY_NOT_FOUND;

            sendEvent(callbackId, Security.errorToMap(error));
            return true;
        }

        // Key requires user authentication through biometrics
        if (securityKeyPair.isUserAuthenticationRequired()) {

            // error holds the first reason biometric decryption cannot go ahead. A missing addon
            // and an addon without an authenticator both map to UNSUPPORTED.
            Error error = null;

            IAuthenticator authenticator = null;
            if (null != biometrics) {
                authenticator = biometrics.getAuthenticator();
                if (null == authenticator) {
                    error = Error.UNSUPPORTED;
                }
            } else {
                error = Error.UNSUPPORTED;
            }

            if (null != error) {
                sendEvent(callbackId, Security.errorToMap(error));
                return true;
            }

            // The cipher is initialised before the prompt and handed to the authenticator. The
            // listener then decrypts with whatever Cipher the authenticator passes back as its
            // result.
            Cipher cipher = securityKeyPair.initDecryptCipher();

            if (null == cipher) {
                error = Error.UNSUPPORTED;
            }

            if (null != error) {
                sendEvent(callbackId, Security.errorToMap(error));
                return true;
            }

            // All prompt fields are optional; an absent one stays null and is passed on as null,
            // except the title.
            JSONObject promptOptions = options.optJSONObject("promptOptions");

            String title = null;
            String subtitle = null;
            String description = null;
            String negativeButton = null;

            if (null != promptOptions) {
                title = promptOptions.optString("title", null);
                subtitle = promptOptions.optString("subTitle", null);
                description = promptOptions.optString("description", null);
                negativeButton = promptOptions.optString("cancelButtonLabel", null);
            }

            // Only the title defaults to an empty string rather than null when promptOptions lacks
            // it.
            String largTitle = "";

            if (null != title) {
                largTitle = title;
            }

            // Only the first two callbacks answer the call. onAuthenticationFailed sends nothing,
            // so a failed attempt leaves the call unanswered until a later success or error.
            AuthenticatorListener listener = new AuthenticatorListener() {

                public void onAuthenticated(final IFenmeroAddon addon,
                                            final Object result) {
                    // A result that is not a Cipher goes to notifyWeb. A doFinal failure leaves
                    // decrypted null, which answerDecrypted also turns into notifyWeb. bytes and
                    // encoding are the ciphertext and encoding captured from this call.
                    if (result instanceof Cipher) {
                        Cipher cipher = (Cipher) result;
                        byte[] decrypted = null;
                        try {
                            decrypted = cipher.doFinal(bytes);
                        } catch (GeneralSecurityException e) {
                        }

                        answerDecrypted(callbackId, decrypted, encoding);
                        return;
                    }
                    notifyWeb(callbackId);
                }

                public void onAuthenticationErrorOccurred(final IFenmeroAddon addon,
                                                          final Object err) {
                    // Every authentication error is reported as CANCELLED, whatever err holds.
                    sendEvent(callbackId, Security.errorToMap(Error.CANCELLED));
                }

                public void onAuthenticationFailed(final IFenmeroAddon addon) {
                }
            };

            // Returns right after starting the prompt; the answer comes later from the listener.
            authenticator.authenticate(context, cipher, largTitle, subtitle, description,
                    negativeButton, listener);
            return true;
        }

        // Keys that need no user authentication decrypt at once and answer before this method
        // returns.
        answerDecrypted(callbackId, securityKeyPair.decrypt(bytes), encoding);
        return true;
    }

    /**
     * Answers with the decrypted bytes in the encoding, under "data", or rejects when there are none.
     */
    private void answerDecrypted(final String callbackId, final byte[] decrypted, final Encoding encoding) {
        if (null != decrypted) {
            HashMap<String, Object> map = new HashMap<>();
            // With encoding NONE there is no "data", so an empty map is sent as the result.
            Object object = Security.encodeBytes(decrypted, encoding);
            if (null != object) {
                map.put("data", object);
            }

            sendEventWithResult(callbackId, map);
        } else {
            notifyWeb(callbackId);
        }
    }

    /**
     * Both file handlers share processFile; they differ only in the encrypt flag passed to
     * DES.encryptFile or AES.encryptFile.
     */
    private boolean encryptFile(final String callbackId, final JSONObject options) {
        return processFile(callbackId, options, true);
    }

    private boolean decryptFile(final String callbackId, final JSONObject options) {
        return processFile(callbackId, options, false);
    }

    /**
     * Runs DES, 3DES or AES over a whole file, from "src" to "dst", with raw key and iv bytes
     * taken from the options. Any unusable option ends with notifyWeb, and success is a plain
     * reply without data.
     */
    private boolean processFile(final String callbackId,
                                final JSONObject options, final boolean encrypt) {
        // Stored key pairs are not used for files, so naming a keyAlias makes the call fail at
        // once.
        String keyAlias = Security.getKeyAlias(options);
        if (null != keyAlias) {
            notifyWeb(callbackId);
            return true;
        }

        boolean isSucceeded = false;

        String srcPath = options.optString("src", null);
        String dstPath = options.optString("dst", null);
        if (null == srcPath || null == dstPath) {
            notifyWeb(callbackId);
            return true;
        }

        File srcFile = new File(UrlUtility.toLocalPath(srcPath));
        File dstFile = new File(UrlUtility.toLocalPath(dstPath));

        Encoding encoding = parseEncoding(options);

        String algorithm = options.optString("algorithm", null);
        String config = options.optString("mode", null);
        String padding = options.optString("padding", null);

        // The iv is required for every mode, ECB included; a missing or undecodable iv fails the
        // call.
        byte[] iv = Security.extractBytes(options, "iv");

        if (null == iv) {
            notifyWeb(callbackId);
            return true;
        }

        // Any algorithm other than "DES" or "3DES", including an absent one, goes to the AES
        // branch, where it must then be AES128, AES192 or AES256.
        if ("DES".equals(algorithm) || "3DES".equals(algorithm)) {
            DES.Type desAlgorithm = null;
            DES.Mode desConfig = null;
            DES.Padding desPadding = null;
            byte[] key = null;

            // keys holds one entry for DES and two or more for 3DES. The switch below passes them
            // by position, with null in the unused slots.
            Vector<byte[]> keys = new Vector<>();
            if ("DES".equals(algorithm)) {
                desAlgorithm = DES.Type.DES;

                key = Security.extractBytes(options, "key");
                if (null == key) {
                    notifyWeb(callbackId);
                    return true;
                }

                keys.add(key);
            } else {
                boolean isKeysDefined = true;

                // For 3DES, "key" must be a JSON array of encoded keys. Decoding stops at the
                // first entry that fails and keeps the ones before it. For example, [k1, 42, k3]
                // keeps only k1 and so fails the size check below.
                JSONArray jsonArray = options.optJSONArray("key");
                if (null == jsonArray) {
                    isKeysDefined = false;
                } else {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        Object object = jsonArray.opt(i);
                        byte[] bytes = Security
                                .decodeBytes(object, encoding);
                        if (null == bytes) {
                            break;
                        }

                        keys.add(bytes);
                    }
                }

                // Three keys select DES3 and two select DES2; one key, no keys or no array at all
                // fail the call.
                if (isKeysDefined) {
                    if (3 <= keys.size()) {
                        desAlgorithm = DES.Type.DES3;
                    } else if (2 <= keys.size()) {
                        desAlgorithm = DES.Type.DES2;
                    } else {
                        notifyWeb(callbackId);
                        return true;
                    }
                } else {
                    notifyWeb(callbackId);
                    return true;
                }
            }

            // DES accepts the modes ECB, CBC and NCBC and the paddings NONE, ZERO and PKCS5. The
            // names are case-sensitive, and an absent option fails the call.
            if ("ECB".equals(config)) {
                desConfig = DES.Mode.ECB;
            } else if ("CBC".equals(config)) {
                desConfig = DES.Mode.CBC;
            } else if ("NCBC".equals(config)) {
                desConfig = DES.Mode.NCBC;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            if ("NONE".equals(padding)) {
                desPadding = DES.Padding.NONE;
            } else if ("ZERO".equals(padding)) {
                desPadding = DES.Padding.ZERO;
            } else if ("PKCS5".equals(padding)) {
                desPadding = DES.Padding.PKCS5;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            switch (keys.size()) {
                case 1:
                    isSucceeded = DES.encryptFile(desAlgorithm, desConfig, desPadding, keys.get(0), null, null, iv, srcFile, dstFile, encrypt);
                    break;
                case 2:
                    isSucceeded = DES.encryptFile(desAlgorithm, desConfig, desPadding, keys.get(0), keys.get(1), null, iv, srcFile, dstFile, encrypt);
                    break;
                case 3:
                    isSucceeded = DES.encryptFile(desAlgorithm, desConfig, desPadding, keys.get(0), keys.get(1), keys.get(2), iv, srcFile, dstFile, encrypt);
                    break;
                default:
                    break;
            }
        } else {
            // AES accepts AES128, AES192 and AES256, the modes ECB, CBC, CFB128, OFB128 and
            // CTR128, and the paddings NONE, ZERO and PKCS7. The single key is decoded only after
            // all the names check out.
            AES.Type aesAlgorithm = null;
            AES.Mode aesConfig = null;
            AES.Padding aesPadding = null;
            byte[] key = null;

            if ("AES128".equals(algorithm)) {
                aesAlgorithm = AES.Type.AES128;
            } else if ("AES192".equals(algorithm)) {
                aesAlgorithm = AES.Type.AES192;
            } else if ("AES256".equals(algorithm)) {
                aesAlgorithm = AES.Type.AES256;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            if ("ECB".equals(config)) {
                aesConfig = AES.Mode.ECB;
            } else if ("CBC".equals(config)) {
                aesConfig = AES.Mode.CBC;
            } else if ("CFB128".equals(config)) {
                aesConfig = AES.Mode.CFB128;
            } else if ("OFB128".equals(config)) {
                aesConfig = AES.Mode.OFB128;
            } else if ("CTR128".equals(config)) {
                aesConfig = AES.Mode.CTR128;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            if ("NONE".equals(padding)) {
                aesPadding = AES.Padding.NONE;
            } else if ("ZERO".equals(padding)) {
                aesPadding = AES.Padding.ZERO;
            } else if ("PKCS7".equals(padding)) {
                aesPadding = AES.Padding.PKCS7;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            key = Security.extractBytes(options, "key");

            if (null == key) {
                notifyWeb(callbackId);
                return true;
            }

            isSucceeded = AES.encryptFile(aesAlgorithm, aesConfig, aesPadding,
                    key, iv, srcFile, dstFile, encrypt);
        }

        // isSucceeded is true only when the chosen library call returned true; every other path
        // reaching here leaves it false.
        if (isSucceeded) {
            reply(callbackId);
        } else {
            notifyWeb(callbackId);
        }

        return true;
    }

    /**
     * Computes an HMAC of "value" under "key", both decoded with the options' encoding, using the
     * same algorithm names as digest. The result is the encoded MAC alone, not a map.
     */
    private boolean hmac(final String callbackId, final JSONObject options) {
        Object object = null;

        Encoding encoding = parseEncoding(options);

        byte[] encrypted = null;
        byte[] key = Security.extractBytes(options, "key");
        byte[] value = Security.extractBytes(options, "value");

        if (null == key || null == value) {
            notifyWeb(callbackId);
            return true;
        }

        String digestAlgorithm = options.optString("algorithm", null);
        if ("MD5".equals(digestAlgorithm)) {
            encrypted = MD5.hmac(key, value);
        } else {
            SHA.Type type = null;
            if ("SHA1".equals(digestAlgorithm)) {
                type = SHA.Type.SHA1;
            } else if ("SHA224".equals(digestAlgorithm)) {
                type = SHA.Type.SHA224;
            } else if ("SHA256".equals(digestAlgorithm)) {
                type = SHA.Type.SHA256;
            } else if ("SHA384".equals(digestAlgorithm)) {
                type = SHA.Type.SHA384;
            } else if ("SHA512".equals(digestAlgorithm)) {
                type = SHA.Type.SHA512;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            encrypted = SHA.hmac(type, key, value);
        }

        object = Security.encodeBytes(encrypted, encoding);
        if (null != object) {
            sendEventWithResult(callbackId, object);
        } else {
            notifyWeb(callbackId);
        }

        return true;
    }

    /**
     * Answers a boolean result rather than an error for an unknown alias: true only if getKeyPair
     * finds a pair when given no creation options.
     */
    private boolean keyExists(final String callbackId, final JSONObject options) {
        String keyAlias = Security.getKeyAlias(options);
        if (null == keyAlias) {
            sendEvent(callbackId, Security.errorToMap(Error.INVALID_ARGUMENTS));
            return true;
        }
        sendEventWithResult(callbackId, KeyStoreManager.getInstance().getKeyPair(keyAlias, null) != null ? true : false);
        return true;
    }

    /**
     * In-memory counterpart of processFile. It decodes "value", applies the same DES, 3DES and AES
     * option tables, and answers with a map holding the encoded output under "data". encrypt only
     * selects the direction; key, iv and value all use one encoding.
     */
    private boolean processData(final String callbackId,
                                final JSONObject options, final boolean encrypt) {
        Encoding encoding = parseEncoding(options);

        byte[] bytes = Security.extractValue(options);
        if (null == bytes) {
            notifyWeb(callbackId);
            return true;
        }
        byte[] encrypted = null;

        String algorithm = options.optString("algorithm", null);
        String config = options.optString("mode", null);
        String padding = options.optString("padding", null);

        byte[] iv = Security.extractBytes(options, "iv");

        if (null == iv) {
            notifyWeb(callbackId);
            return true;
        }

        if ("DES".equals(algorithm) || "3DES".equals(algorithm)) {
            DES.Type desAlgorithm = null;
            DES.Mode desConfig = null;
            DES.Padding desPadding = null;
            byte[] key = null;

            // Keys are collected by the same rules as in processFile: a single "key" for DES, and
            // for 3DES an array cut at its first undecodable entry.
            Vector<byte[]> keys = new Vector<>();
            if ("DES".equals(algorithm)) {
                desAlgorithm = DES.Type.DES;

                key = Security.extractBytes(options, "key");
                if (null == key) {
                    notifyWeb(callbackId);
                    return true;
                }

                keys.add(key);
            } else {
                boolean isKeysDefined = true;

                JSONArray jsonArray = options.optJSONArray("key");
                if (null == jsonArray) {
                    isKeysDefined = false;
                } else {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        Object object = jsonArray.opt(i);
                        byte[] keyBytes = Security
                                .decodeBytes(object, encoding);
                        if (null == keyBytes) {
                            break;
                        }

                        keys.add(keyBytes);
                    }
                }

                if (isKeysDefined) {
                    if (3 <= keys.size()) {
                        desAlgorithm = DES.Type.DES3;
                    } else if (2 <= keys.size()) {
                        desAlgorithm = DES.Type.DES2;
                    } else {
                        notifyWeb(callbackId);
                        return true;
                    }
                } else {
                    notifyWeb(callbackId);
                    return true;
                }
            }

            if ("ECB".equals(config)) {
                desConfig = DES.Mode.ECB;
            } else if ("CBC".equals(config)) {
                desConfig = DES.Mode.CBC;
            } else if ("NCBC".equals(config)) {
                desConfig = DES.Mode.NCBC;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            if ("NONE".equals(padding)) {
                desPadding = DES.Padding.NONE;
            } else if ("ZERO".equals(padding)) {
                desPadding = DES.Padding.ZERO;
            } else if ("PKCS5".equals(padding)) {
                desPadding = DES.Padding.PKCS5;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            switch (keys.size()) {
                case 1:
                    encrypted = DES.encrypt(desAlgorithm, desConfig, desPadding,
                            keys.get(0), null, null, iv, bytes, encrypt);
                    break;
                case 2:
                    encrypted = DES.encrypt(desAlgorithm, desConfig, desPadding,
                            keys.get(0), keys.get(1), null, iv, bytes, encrypt);
                    break;
                case 3:
                    encrypted = DES.encrypt(desAlgorithm, desConfig, desPadding,
                            keys.get(0), keys.get(1), keys.get(2), iv, bytes,
                            encrypt);
                    break;
                default:
                    break;
            }
        } else {
            AES.Type aesAlgorithm = null;
            AES.Mode aesConfig = null;
            AES.Padding aesPadding = null;
            byte[] key = null;

            if ("AES128".equals(algorithm)) {
                aesAlgorithm = AES.Type.AES128;
            } else if ("AES192".equals(algorithm)) {
                aesAlgorithm = AES.Type.AES192;
            } else if ("AES256".equals(algorithm)) {
                aesAlgorithm = AES.Type.AES256;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            if ("ECB".equals(config)) {
                aesConfig = AES.Mode.ECB;
            } else if ("CBC".equals(config)) {
                aesConfig = AES.Mode.CBC;
            } else if ("CFB128".equals(config)) {
                aesConfig = AES.Mode.CFB128;
            } else if ("OFB128".equals(config)) {
                aesConfig = AES.Mode.OFB128;
            } else if ("CTR128".equals(config)) {
                aesConfig = AES.Mode.CTR128;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            if ("NONE".equals(padding)) {
                aesPadding = AES.Padding.NONE;
            } else if ("ZERO".equals(padding)) {
                aesPadding = AES.Padding.ZERO;
            } else if ("PKCS7".equals(padding)) {
                aesPadding = AES.Padding.PKCS7;
            } else {
                notifyWeb(callbackId);
                return true;
            }

            key = Security.extractBytes(options, "key");

            if (null == key) {
                notifyWeb(callbackId);
                return true;
            }

            encrypted = AES.encrypt(aesAlgorithm, aesConfig, aesPadding, key,
                    iv, bytes, encrypt);
        }

        // A null output from the library goes to notifyWeb. An output that cannot be encoded still
        // sends a map, only without "data".
        if (null != encrypted) {
            Object object = null;

            HashMap<String, Object> map = new HashMap<>();
            object = Security.encodeBytes(encrypted, encoding);
            if (null != object) {
                map.put("data", object);
            }

            sendEventWithResult(callbackId, map);
        } else {
            notifyWeb(callbackId);
        }

        return true;
    }
}
