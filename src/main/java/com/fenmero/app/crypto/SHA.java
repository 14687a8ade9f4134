/*
 * Computes SHA-family digests and HMACs natively. The chosen Type is converted to its code and
 * passed first to each native call, followed by the key, the data or a file path.
 */
package com.fenmero.app.crypto;

import java.io.File;
import java.nio.ByteBuffer;

public final class SHA {
    public enum Type {
        SHA1(1),
        SHA224(2),
        SHA256(3),
        SHA384(4),
        SHA512(5);
        // Value passed to the native library
        final int code;

        Type(int code) {
            this.code = code;
        }
    }

    private static native byte[] nativeDigest(int type, byte[] input);

    private static native byte[] nativeDigest(int type, ByteBuffer input);

    private static native byte[] nativeDigest(int type, String path, int chunkSize);

    private static native byte[] nativeHMAC(int type, byte[] key, byte[] input);

    private static native byte[] nativeHMAC(int type, byte[] key, ByteBuffer input);

    public static byte[] digest(Type type, byte[] input) {
        return nativeDigest(type.code, input);
    }

    public static byte[] digestFile(Type type, File file) {
        // Same as the three-argument form with a chunk size of 0.
        return digestFile(type, file, 0);
    }

    public static byte[] digestFile(Type type, File file, int chunkSize) {
        return nativeDigest(type.code, file.getPath(), chunkSize);
    }

    /**
     * The type selects the hash used for the HMAC; a null type throws NullPointerException before
     * any native work.
     */
    public static byte[] hmac(Type type, byte[] key, byte[] input) {
        return nativeHMAC(type.code, key, input);
    }
}
