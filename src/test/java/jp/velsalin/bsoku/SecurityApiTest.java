/*
 * Calls the fenmero.security methods through Page.exec and checks how each settles: key store
 * keys, digests, HMACs and ciphers on values and on files, then the refusals. call sends every
 * request with BASE64 encoding plus the given name-value pairs, and result also requires
 * nativeResolve. The before hook starts the loaded start page and clears the recorded calls around
 * that launch; the after hook ends the process.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J46 fenmero.security through the bridge: the device's key store and the native library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class SecurityApiTest {

    private Page page;

    @Before
    public void startOnTheStartPage() throws Exception {
        // Cleared before the launch and again after it, so calls made while the start page loads
        // are not left in the record.
        Page.Recorder.calls.clear();
        page = new Page(AppHost.startLoaded(AppHost.launchIntent()).get());
        Page.Recorder.calls.clear();
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private JSONObject call(String method, Object... namesAndValues) throws Exception {
        // BASE64 is the default; a later encoding pair overrides it, as the refusal tests do with
        // HEX and NONE.
        final JSONObject args = new JSONObject().put("encoding", "BASE64");
        // Arguments alternate name then value and must come in pairs.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return Page.settled(page.exec("fenmero.security", method, args, "security-1"));
    }

    private JSONObject result(String method, Object... namesAndValues) throws Exception {
        final JSONObject settled = call(method, namesAndValues);
        // The message carries the whole settled object, so a rejection shows its error.
        assertEquals(method + " " + settled, "nativeResolve", settled.getString("outcome"));
        return settled;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64Hex(String hex) {
        // The expected digests are written in hex; HexFormat turns them into bytes and Base64 into
        // the form the bridge returns.
        return Base64.getEncoder().encodeToString(java.util.HexFormat.of().parseHex(hex));
    }

    @Test
    public void theKeyStoresKeyEncryptsForItselfAndTheLibraryDigestsAndCiphersValuesAndFiles() throws Exception {
        assertFalse(result("keyExists", "keyAlias", "mail").getBoolean("result"));
        result("generateKey", "keyAlias", "mail");
        assertTrue(result("keyExists", "keyAlias", "mail").getBoolean("result"));
        final JSONObject info = result("getKeyInfo", "keyAlias", "mail").getJSONObject("result");
        assertEquals("mail", info.getString("keyAlias"));
        assertEquals("GENERATED", info.getString("origin"));
        assertEquals(new JSONArray("[\"ENCRYPT\",\"DECRYPT\"]").toString(), info.getJSONArray("purposes").toString());
        assertFalse(info.getBoolean("userAuthenticationRequired"));

        final String secret = base64("meet at noon");
        final JSONObject sealed = result("encrypt", "keyAlias", "mail", "value", secret).getJSONObject("result");
        assertEquals("mail", sealed.getString("keyAlias"));
        // The key store's sealed data decodes to 256 bytes for the 12-byte message.
        assertEquals(256, Base64.getDecoder().decode(sealed.getString("data")).length);
        assertEquals(secret, result("decrypt", "keyAlias", "mail", "value", sealed.getString("data")).getJSONObject("result").getString("data"));
        result("deleteKey", "keyAlias", "mail");
        assertFalse(result("keyExists", "keyAlias", "mail").getBoolean("result"));

        assertEquals(base64Hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
                result("digest", "algorithm", "SHA256", "value", base64("abc")).getString("result"));
        assertEquals(base64Hex("750c783e6ab0b503eaa86e310a5db738"),
                result("hmac", "algorithm", "MD5", "key", base64("Jefe"), "value", base64("what do ya want for nothing?")).getString("result"));
        // AES128 takes a 16-byte key and a 16-byte IV; the 12-byte secret padded with PKCS7 fills
        // one 16-byte block, as the length check below expects.
        final Object[] aes = {"algorithm", "AES128", "mode", "CBC", "padding", "PKCS7", "key", base64("0123456789abcdef"), "iv", base64("fedcba9876543210")};
        final String encrypted = result("encrypt", append(aes, "value", secret)).getJSONObject("result").getString("data");
        assertEquals(16, Base64.getDecoder().decode(encrypted).length);
        assertEquals(secret, result("decrypt", append(aes, "value", encrypted)).getJSONObject("result").getString("data"));

        final File dir = AppHost.application().getFilesDir();
        final File plain = new File(dir, "plain.txt");
        Files.write(plain.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // digestFile takes its source as a file URL.
        assertEquals(base64Hex("900150983cd24fb0d6963f7d28e17f72"), result("digestFile", "algorithm", "MD5", "src", "file://" + plain).getString("result"));
        // The 3DES key is an array of two 8-byte Base64 parts; the IV is 8 bytes.
        final Object[] des = {"algorithm", "3DES", "mode", "CBC", "padding", "PKCS5", "key", new JSONArray().put(base64("k1k1k1k1")).put(base64("k2k2k2k2")),
            "iv", base64("ivivivIV")};
        // The source is a file URL and the destination a plain path; decryptFile below swaps the
        // forms. The 3-byte file padded with PKCS5 fills one 8-byte block, giving the 8-byte
        // sealed file.
        result("encryptFile", append(des, "src", "file://" + plain, "dst", new File(dir, "sealed").getPath()));
        assertEquals(8, new File(dir, "sealed").length());
        result("decryptFile", append(des, "src", new File(dir, "sealed").getPath(), "dst", "file://" + dir + "/opened.txt"));
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(new File(dir, "opened.txt").toPath()));
    }

    private static Object[] append(Object[] namesAndValues, Object... more) {
        // Copies the pairs into a longer array, then places the extra pairs after them.
        final Object[] all = java.util.Arrays.copyOf(namesAndValues, namesAndValues.length + more.length);
        System.arraycopy(more, 0, all, namesAndValues.length, more.length);
        return all;
    }

    @Test
    public void unknownAlgorithmsMissingKeysBadEncodingsMissingFilesAndKeysThatNeedTheUserAreRefused() throws Exception {
        final String value = base64("abc");
        // Unknown algorithm names are refused for digest, HMAC and cipher alike.
        assertEquals("nativeReject", call("digest", "algorithm", "SHA3", "value", value).getString("outcome"));
        assertEquals("nativeReject", call("hmac", "algorithm", "SHA0", "key", value, "value", value).getString("outcome"));
        assertEquals("nativeReject", call("encrypt", "algorithm", "RC4", "mode", "CBC", "padding", "PKCS7", "key", value, "iv", value, "value", value).getString("outcome"));
        // The 16-byte key is too short for AES256, which is refused.
        assertEquals("a key too short for AES256", "nativeReject", call("encrypt", "algorithm", "AES256", "mode", "CBC", "padding", "PKCS7",
                "key", base64("0123456789abcdef"), "iv", base64("fedcba9876543210"), "value", value).getString("outcome"));
        // Under HEX the value abc has three characters, which cannot encode whole bytes, and is
        // refused.
        assertEquals("nativeReject", call("digest", "algorithm", "SHA256", "value", "abc", "encoding", "HEX").getString("outcome"));
        assertEquals("nativeReject", call("digest", "algorithm", "SHA256", "value", value, "encoding", "NONE").getString("outcome"));
        assertEquals("nativeReject", call("digestFile", "algorithm", "MD5", "src", "file:///nowhere.txt").getString("outcome"));

        // keyExists with no keyAlias fails with code -1, decrypt under an unknown alias with -4.
        assertEquals(-1, call("keyExists").getJSONObject("error").getInt("code"));
        assertEquals(-4, call("decrypt", "keyAlias", "none", "value", value).getJSONObject("error").getInt("code"));
        assertEquals("nativeReject", call("getKeyInfo", "keyAlias", "none").getString("outcome"));

        // A key that needs the user can still encrypt, but decrypt fails with -2.
        result("generateKey", "keyAlias", "guarded", "userAuthenticationRequired", true);
        assertTrue(result("getKeyInfo", "keyAlias", "guarded").getJSONObject("result").getBoolean("userAuthenticationRequired"));
        final String sealed = result("encrypt", "keyAlias", "guarded", "value", value).getJSONObject("result").getString("data");
        assertEquals("without the Biometrics addon", -2, call("decrypt", "keyAlias", "guarded", "value", sealed).getJSONObject("error").getInt("code"));
    }
}
