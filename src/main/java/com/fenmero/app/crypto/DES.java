/*
 * Wraps a native DES implementation in the same way as the AES wrapper: enum arguments become
 * integer codes and are forwarded with three key arrays, an IV, and either a byte array or a pair
 * of file paths. The single, two-key and three-key types share one signature, so every call passes
 * all three key parameters whichever type is chosen. Block, key and IV sizes are fixed at 8 bytes.
 */
package com.fenmero.app.crypto;

import java.io.File;
import java.nio.ByteBuffer;

public final class DES {

    public enum Type {

        DES(1),
        DES2(2),
        DES3(3);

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
        NCBC(3),
        UNKNOWN(-1);
        final int code;

        Mode(int code) {
            this.code = code;
        }
    }

    public enum Padding {

        NONE(0),
        ZERO(1),
        PKCS5(2),
        UNKNOWN(-1);

        final int code;

        Padding(int code) {
            this.code = code;
        }
    }

    public static final int BLOCK_SIZE = 8;
    public static final int KEY_SIZE = 8;
    public static final int INITIAL_VECTOR_SIZE = 8;

    private static native byte[] nativeEncrypt(int type, int mode, int padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, byte[] input, boolean encrypt);

    private static native boolean nativeEncrypt(int type, int mode, int padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, String src, String dest, boolean encrypt);

    private static native int nativeEncrypt(int type, int mode, int padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, ByteBuffer input, ByteBuffer output, boolean encrypt);

    private static native int nativeGetEncryptedSize(int type, int mode);

    /**
     * In-memory counterpart of encryptFile; a null enum argument throws NullPointerException
     * before the native call.
     */
    public static byte[] encrypt(Type type, Mode mode, Padding padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, byte[] input, boolean encrypt) {
        return nativeEncrypt(type.code, mode.code, padding.code, key1, key2, key3, iv, input, encrypt);
    }

    /**
     * Returns the native result as is, with both paths taken from File.getPath().
     */
    public static boolean encryptFile(Type type, Mode mode, Padding padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, File input, File output, boolean encrypt) {
        return nativeEncrypt(type.code, mode.code, padding.code, key1, key2, key3, iv, input.getPath(), output.getPath(), encrypt);
    }

}
