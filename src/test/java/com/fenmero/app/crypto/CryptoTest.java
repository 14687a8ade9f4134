/*
 * Checks the app's MD5, SHA, AES and DES classes against fixed expected outputs and against the
 * JDK's own Cipher, in both byte-array and file forms. Each cipher result is compared with
 * javax.crypto given the same key, IV and input, then decrypted back to the input. Inputs that
 * cannot be processed are expected to give null or false, not an exception. Files come from the
 * TemporaryFolder rule, so every test starts with an empty folder.
 */
package com.fenmero.app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crypto classes over the native library that the app loads (libfenmero), each form: arrays and files.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards; newFile gives an empty
     * file with a fresh name, which is where the encrypt and decrypt outputs are written.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parses two hex digits per byte; an odd length or a non-hex character throws
     * IllegalArgumentException, so a mistyped answer shows up as an error rather than as a
     * mismatch.
     */
    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /**
     * Reference encryption by the JDK provider. The key algorithm is the transformation's first
     * part, so "DESede/CBC/PKCS5Padding" gives "DESede". An IV is always passed, so this only
     * works for modes that take one; the JDK rejects an IV for ECB.
     */
    private static byte[] jdk(String transformation, byte[] key, byte[] iv, byte[] input) throws Exception {
        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    private File file(byte[] content) throws Exception {
        final File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void digestsAndHmacsGiveTheKnownAnswersFromArraysAndFilesReadInAnyChunkSize() throws Exception {
        final byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        final byte[] jefe = "Jefe".getBytes(StandardCharsets.US_ASCII);
        final byte[] what = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
        final File abcFile = file(abc);
        assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72"), MD5.digest(abc));
        assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72"), MD5.digestFile(abcFile));
        assertArrayEquals(hex("750c783e6ab0b503eaa86e310a5db738"), MD5.hmac(jefe, what));
        // One row per SHA.Type, looked up by ordinal: the digest of "abc", then the HMAC of the
        // message under key "Jefe". The rows run from 20-byte to 64-byte outputs, so they must
        // follow SHA.Type's declaration order; a sixth constant would throw
        // ArrayIndexOutOfBoundsException.
        final String[][] answers = {
            {"a9993e364706816aba3e25717850c26c9cd0d89d", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"},
            {"23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", "a30e01098bc6dbbf45690f3a7e9e6d0f8bbea2a39e6148008fd05e44"},
            {"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"},
            {"cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
                "af45d2e376484031617f78d2b58a6b1b9c7ef464f5a01b47e42ec3736322445e8e2240ca5e69e2c78b3239ecfab21649"},
            {"ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                "164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737"}};
        for (SHA.Type type : SHA.Type.values()) {
            final String[] answer = answers[type.ordinal()];
            assertArrayEquals(type.name(), hex(answer[0]), SHA.digest(type, abc));
            // With a chunk size of 1, the three-byte file is fed in three pieces, so the digest
            // must carry its state across reads; the type name labels any failure.
            assertArrayEquals(type.name(), hex(answer[0]), SHA.digestFile(type, abcFile, 1));
            assertArrayEquals(type.name(), hex(answer[1]), SHA.hmac(type, jefe, what));
        }
    }

    @Test
    public void aesEncryptsAsTheStandardInEachFormAndDecryptsBack() throws Exception {
        final byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        final byte[] block = hex("00112233445566778899aabbccddeeff");
        // ECB takes no IV, hence null; the last argument picks encryption (true) or decryption
        // (false), as the next line uses it.
        final byte[] sealed = AES.encrypt(AES.Type.AES128, AES.Mode.ECB, AES.Padding.NONE, key, null, block, true);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), sealed);
        assertArrayEquals(block, AES.encrypt(AES.Type.AES128, AES.Mode.ECB, AES.Padding.NONE, key, null, sealed, false));

        // Fixed seeds give the same key, IV and text on every run. 100_001 bytes is 6250 blocks of
        // 16 plus 1, so CTR must end on a one-byte partial block.
        final byte[] key256 = new byte[32];
        final byte[] iv = new byte[16];
        final byte[] text = new byte[100_001];
        new Random(1).nextBytes(key256);
        new Random(2).nextBytes(iv);
        new Random(3).nextBytes(text);

        final File plain = file(text);
        final File encrypted = folder.newFile();
        final File decrypted = folder.newFile();
        final byte[] key192 = java.util.Arrays.copyOf(key256, 24);
        assertTrue(AES.encryptFile(AES.Type.AES192, AES.Mode.CTR128, AES.Padding.NONE, key192, iv, plain, encrypted, true));
        // The result is compared with the JDK's AES/CTR/NoPadding, and it must keep the input's
        // 100_001-byte length.
        assertArrayEquals(jdk("AES/CTR/NoPadding", key192, iv, text), read(encrypted));
        // CTR decryption XORs with the same keystream, so the same key and IV turn the encrypted
        // file back.
        assertTrue(AES.encryptFile(AES.Type.AES192, AES.Mode.CTR128, AES.Padding.NONE, key192, iv, encrypted, decrypted, false));
        assertArrayEquals(text, read(decrypted));
    }

    @Test
    public void desEncryptsAsTheStandardWithOneTwoOrThreeKeysInEachFormAndDecryptsBack() throws Exception {
        final byte[] key1 = hex("133457799bbcdff1");
        final byte[] block = hex("0123456789abcdef");
        // One-key DES uses only the first key slot; the other two keys and the IV are null for
        // ECB.
        final byte[] sealed = DES.encrypt(DES.Type.DES, DES.Mode.ECB, DES.Padding.NONE, key1, null, null, null, block, true);
        assertArrayEquals(hex("85e813540f0ab405"), sealed);
        assertArrayEquals(block, DES.encrypt(DES.Type.DES, DES.Mode.ECB, DES.Padding.NONE, key1, null, null, null, sealed, false));

        final byte[] key2 = hex("0e329232ea6d0d73");
        final byte[] key3 = hex("fedcba9876543210");
        final byte[] iv = hex("1234567890abcdef");
        final byte[] text = new byte[70_003];
        new Random(4).nextBytes(text);
        // 70_003 bytes is 8750 blocks of 8 plus 3, so PKCS5 adds 5 bytes. The JDK reference joins
        // the three keys in order into one 24-byte DESede key.
        final byte[] sealed3 = DES.encrypt(DES.Type.DES3, DES.Mode.CBC, DES.Padding.PKCS5, key1, key2, key3, iv, text, true);
        assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", hex("133457799bbcdff10e329232ea6d0d73fedcba9876543210"), iv, text), sealed3);
        assertArrayEquals(text, DES.encrypt(DES.Type.DES3, DES.Mode.CBC, DES.Padding.PKCS5, key1, key2, key3, iv, sealed3, false));

        final File plain = file(text);
        final File encrypted = folder.newFile();
        final File decrypted = folder.newFile();
        // Two-key DES is checked against a DESede key of key1, key2 and key1 again, so the first
        // key also serves as the third; NCBC must match the JDK's CBC here.
        assertTrue(DES.encryptFile(DES.Type.DES2, DES.Mode.NCBC, DES.Padding.PKCS5, key1, key2, null, iv, plain, encrypted, true));
        assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", hex("133457799bbcdff10e329232ea6d0d73133457799bbcdff1"), iv, text), read(encrypted));
        assertTrue(DES.encryptFile(DES.Type.DES2, DES.Mode.NCBC, DES.Padding.PKCS5, key1, key2, null, iv, encrypted, decrypted, false));
        assertArrayEquals(text, read(decrypted));
    }

    @Test
    public void paddingsAreAddedAndTakenOffAndWhatCannotBeDoneGivesNoResult() throws Exception {
        final byte[] key = new byte[16];
        final byte[] iv = new byte[16];
        final byte[] text = "seventeen bytes!!".getBytes(StandardCharsets.US_ASCII);
        // ZERO padding fills 17 bytes up to 32, which is two blocks. Taking it off drops trailing
        // zero bytes; the text comes back whole because it ends in '!'.
        final byte[] zeroPadded = AES.encrypt(AES.Type.AES128, AES.Mode.CBC, AES.Padding.ZERO, key, iv, text, true);
        assertEquals(32, zeroPadded.length);
        assertArrayEquals(text, AES.encrypt(AES.Type.AES128, AES.Mode.CBC, AES.Padding.ZERO, key, iv, zeroPadded, false));
        // OFB runs as a stream, so no padding is added and 17 bytes stay 17.
        assertEquals(17, AES.encrypt(AES.Type.AES128, AES.Mode.OFB128, AES.Padding.NONE, key, iv, text, true).length);

        assertNull("a block mode without padding takes whole blocks", AES.encrypt(AES.Type.AES128, AES.Mode.ECB, AES.Padding.NONE, key, iv, text, true));
        // After this text is decrypted, its last byte is 0. That is not a PKCS7 pad length (1 to
        // 16), so the padding check rejects it.
        assertNull("the padding is checked", AES.encrypt(AES.Type.AES128, AES.Mode.CBC, AES.Padding.PKCS7, key, iv, zeroPadded, false));
        assertNull("a key too short for the type", AES.encrypt(AES.Type.AES256, AES.Mode.CBC, AES.Padding.PKCS7, key, iv, text, true));
        assertNull("an unknown mode", AES.encrypt(AES.Type.AES128, AES.Mode.UNKNOWN, AES.Padding.PKCS7, key, iv, text, true));
        assertNull("no second key for two-key DES", DES.encrypt(DES.Type.DES2, DES.Mode.ECB, DES.Padding.PKCS5, new byte[8], null, null, null, text, true));
        final File missing = new File(folder.getRoot(), "missing");
        // The input file was never created. The file form must report that with false, and the
        // digest file form with null, rather than by throwing.
        assertFalse(AES.encryptFile(AES.Type.AES128, AES.Mode.CBC, AES.Padding.PKCS7, key, iv, missing, folder.newFile(), true));
        assertNull(SHA.digestFile(SHA.Type.SHA256, missing));
    }
}
