/*
 * Wraps a native AES implementation: each public method turns its enum arguments into integer
 * codes and forwards them to a matching native overload, together with the key, the IV and the
 * data. Byte arrays are processed in memory. Files are handed over as path strings, so the native
 * side reads and writes them itself. The encrypt flag is passed through unchanged.
 */
package com.fenmero.app.crypto;

import java.io.File;
import java.nio.ByteBuffer;

public final class AES {

    public enum Type {

        AES128(1),
        AES192(2),
        AES256(3);

        // Value passed to the native library
        final int code;

        Type(int code) {
            this.code = code;
        }
    }

    public enum Mode {

        NONE(0),
        ECB(1),
        CBC(2),
        CFB128(3),
        OFB128(4),
        CTR128(5),
        UNKNOWN(-1);
        final int code;

        Mode(int code) {
            this.code = code;
        }
    }

    public enum Padding {

        NONE(0),
        ZERO(1),
        PKCS7(2),
        UNKNOWN(-1);

        final int code;

        Padding(int code) {
            this.code = code;
        }
    }

    public static final int BLOCK_SIZE = 16;
    public static final int INITIAL_VECTOR_SIZE = 16;

    /**
     * Returns the processed bytes for an in-memory input; encrypt() is its only caller here.
     */
    private static native byte[] nativeEncrypt(int type, int mode, int padding, byte[] key, byte[] iv, byte[] input, boolean encrypt);

    private static native boolean nativeEncrypt(int type, int mode, int padding, byte[] key, byte[] iv, String src, String dest, boolean encrypt);

    private static native int nativeEncrypt(int type, int mode, int padding, byte[] key, byte[] iv, ByteBuffer input, ByteBuffer output, boolean encrypt);

    private static native int nativeGetEncryptedSize(int type, int mode, int padding);

    private static native int nativeGetKeySize(int type);

    public static byte[] encrypt(Type type, Mode mode, Padding padding, byte[] key, byte[] iv, byte[] input, boolean encrypt) {
        return nativeEncrypt(type.code, mode.code, padding.code, key, iv, input, encrypt);
    }

    /**
     * A null type, mode, padding or file throws NullPointerException in Java before any native
     * work starts.
     */
    public static boolean encryptFile(Type type, Mode mode, Padding padding, byte[] key, byte[] iv, File input, File output, boolean encrypt) {
        return nativeEncrypt(type.code, mode.code, padding.code, key, iv, input.getPath(), output.getPath(), encrypt);
    }

}
