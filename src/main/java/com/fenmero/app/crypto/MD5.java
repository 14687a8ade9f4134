/*
 * Computes MD5 digests and HMACs through native methods, over either a byte array or a file given
 * by its path.
 */
package com.fenmero.app.crypto;

import java.io.File;
import java.nio.ByteBuffer;

public final class MD5 {

    private static native byte[] nativeDigest(byte[] input);

    private static native byte[] nativeDigest(ByteBuffer input);

    private static native byte[] nativeDigest(String path, int chunkSize);

    private static native byte[] nativeHMAC(byte[] key, byte[] input);

    private static native byte[] nativeHMAC(byte[] key, ByteBuffer input);

    public static byte[] digest(byte[] input) {
        return nativeDigest(input);
    }

    public static byte[] digestFile(File file) {
        // Delegates to the two-argument form with a chunk size of 0, which is passed to the native
        // side unchanged.
        return digestFile(file, 0);
    }

    public static byte[] digestFile(File file, int chunkSize) {
        return nativeDigest(file.getPath(), chunkSize);
    }

    public static byte[] hmac(byte[] key, byte[] input) {
        return nativeHMAC(key, input);
    }
}
