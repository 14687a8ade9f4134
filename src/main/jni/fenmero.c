/*
 * libfenmero: the native side of com.fenmero.app.crypto (AES, DES, MD5, SHA) over OpenSSL's libcrypto.
 *
 * The codes passed across are the values of the Java enums. Every failure (an unknown code, a key or
 * IV too short, unpadded input of a block mode, bad padding, a file that can't be read or written)
 * gives null or false, and no exception.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_CHUNK 65536

enum { PAD_NONE = 0, PAD_ZERO = 1, PAD_PKCS = 2 };

typedef struct {
    const EVP_CIPHER *cipher;
    unsigned char key[32];
    unsigned char iv[16];
    int block;
    int padding;
} spec;

/* ---- arguments ---- */

static int copy_bytes(JNIEnv *env, jbyteArray array, unsigned char *dst, jsize size) {
    if (NULL == array || (*env)->GetArrayLength(env, array) < size) return -1;
    (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *) dst);
    return 0;
}

static int aes_key_size(jint type) {
    return (1 <= type && type <= 3) ? 8 + 8 * type : -1;
}

static int aes_spec(JNIEnv *env, jint type, jint mode, jint padding, jbyteArray key, jbyteArray iv, spec *s) {
    static const EVP_CIPHER *(*const ciphers[3][5])(void) = {
        {EVP_aes_128_ecb, EVP_aes_128_cbc, EVP_aes_128_cfb128, EVP_aes_128_ofb, EVP_aes_128_ctr},
        {EVP_aes_192_ecb, EVP_aes_192_cbc, EVP_aes_192_cfb128, EVP_aes_192_ofb, EVP_aes_192_ctr},
        {EVP_aes_256_ecb, EVP_aes_256_cbc, EVP_aes_256_cfb128, EVP_aes_256_ofb, EVP_aes_256_ctr}};
    if (aes_key_size(type) < 0 || mode < 1 || 5 < mode || padding < PAD_NONE || PAD_PKCS < padding) return -1;
    memset(s, 0, sizeof(*s));
    s->cipher = ciphers[type - 1][mode - 1]();
    s->block = 16;
    s->padding = padding;
    if (0 != copy_bytes(env, key, s->key, aes_key_size(type))) return -1;
    return (1 == mode) ? 0 : copy_bytes(env, iv, s->iv, 16);
}

/* Triple DES encrypt-decrypt-encrypt with keys k1 k1 k1 is single DES, with k1 k2 k1 two-key DES. */
static int des_spec(JNIEnv *env, jint type, jint mode, jint padding, jbyteArray key1, jbyteArray key2,
                    jbyteArray key3, jbyteArray iv, spec *s) {
    if (type < 1 || 3 < type || mode < 1 || 3 < mode || padding < PAD_NONE || PAD_PKCS < padding) return -1;
    memset(s, 0, sizeof(*s));
    s->cipher = (1 == mode) ? EVP_des_ede3_ecb() : EVP_des_ede3_cbc();
    s->block = 8;
    s->padding = padding;
    if (0 != copy_bytes(env, key1, s->key, 8)
        || 0 != copy_bytes(env, (1 == type) ? key1 : key2, s->key + 8, 8)
        || 0 != copy_bytes(env, (3 == type) ? key3 : key1, s->key + 16, 8)) return -1;
    return (1 == mode) ? 0 : copy_bytes(env, iv, s->iv, 8);
}

/* ---- ciphers ---- */

static EVP_CIPHER_CTX *cipher_begin(const spec *s, int enc) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (NULL != ctx && 1 == EVP_CipherInit_ex(ctx, s->cipher, NULL, s->key, s->iv, enc)) {
        EVP_CIPHER_CTX_set_padding(ctx, 0);
        return ctx;
    }
    EVP_CIPHER_CTX_free(ctx);
    return NULL;
}

/* Adds the padding for the total input length (encrypting) and finishes; out takes up to two blocks. */
static int cipher_end(EVP_CIPHER_CTX *ctx, const spec *s, size_t total, unsigned char *out, int *length, int enc) {
    int padded = 0, final = 0;
    if (enc && PAD_NONE != s->padding) {
        unsigned char pad[16];
        int count = s->block - (int) (total % s->block);
        if (PAD_ZERO == s->padding && count == s->block) count = 0;
        memset(pad, (PAD_PKCS == s->padding) ? count : 0, sizeof(pad));
        if (1 != EVP_CipherUpdate(ctx, out, &padded, pad, count)) return -1;
    }
    if (1 != EVP_CipherFinal_ex(ctx, out + padded, &final)) return -1;
    *length = padded + final;
    return 0;
}

/* Takes the padding off the decrypted data: PKCS#5/#7 is checked, zeros end the last block. */
static int unpad(const spec *s, const unsigned char *data, size_t *length) {
    if (PAD_PKCS == s->padding) {
        size_t count = (0 < *length) ? data[*length - 1] : 0;
        if (count < 1 || (size_t) s->block < count || *length < count) return -1;
        for (size_t i = 1; i <= count; i++) {
            if (data[*length - i] != count) return -1;
        }
        *length -= count;
    } else if (PAD_ZERO == s->padding) {
        size_t last = *length - ((0 < *length) ? 1 + (*length - 1) % s->block : 0);
        while (last < *length && 0 == data[*length - 1]) (*length)--;
    }
    return 0;
}

/* The whole input through the cipher into a new buffer (free it), or NULL. */
static unsigned char *crypt_memory(const spec *s, const unsigned char *in, size_t length, size_t *out_length, int enc) {
    EVP_CIPHER_CTX *ctx = cipher_begin(s, enc);
    unsigned char *out = (NULL != ctx) ? malloc(length + 2 * s->block) : NULL;
    int part = 0, rest = 0;
    int ok = (NULL != out && 1 == EVP_CipherUpdate(ctx, out, &part, in, (int) length)
              && 0 == cipher_end(ctx, s, length, out + part, &rest, enc));
    *out_length = (size_t) (part + rest);
    if (!ok || (!enc && 0 != unpad(s, out, out_length))) {
        free(out);
        out = NULL;
    }
    EVP_CIPHER_CTX_free(ctx);
    return out;
}

/* Streams src through the cipher into dst; decrypting holds the last block back for the padding. */
static int crypt_file(const spec *s, const char *src, const char *dst, int enc) {
    unsigned char *in = malloc(2 * DEFAULT_CHUNK + 32), *out = in + DEFAULT_CHUNK;
    FILE *input = (NULL != in) ? fopen(src, "rb") : NULL;
    FILE *output = (NULL != input) ? fopen(dst, "wb") : NULL;
    EVP_CIPHER_CTX *ctx = (NULL != output) ? cipher_begin(s, enc) : NULL;
    size_t held = 0, total = 0, count;
    int part, ok = (NULL != ctx);
    while (ok && 0 < (count = fread(in, 1, DEFAULT_CHUNK, input))) {
        total += count;
        ok = (1 == EVP_CipherUpdate(ctx, out + held, &part, in, (int) count));
        held += part;
        size_t keep = enc ? 0 : (held < (size_t) s->block ? held : (size_t) s->block);
        ok = ok && fwrite(out, 1, held - keep, output) == held - keep;
        memmove(out, out + held - keep, keep);
        held = keep;
    }
    ok = ok && !ferror(input) && 0 == cipher_end(ctx, s, total, out + held, &part, enc);
    held += part;
    ok = ok && (enc || 0 == unpad(s, out, &held)) && fwrite(out, 1, held, output) == held;
    EVP_CIPHER_CTX_free(ctx);
    if (NULL != output && 0 != fclose(output)) ok = 0;
    if (NULL != input) fclose(input);
    free(in);
    return ok;
}

static jbyteArray new_array(JNIEnv *env, const unsigned char *data, size_t length) {
    jbyteArray array = (NULL != data) ? (*env)->NewByteArray(env, (jsize) length) : NULL;
    if (NULL != array) (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    return array;
}

static jbyteArray crypt_array(JNIEnv *env, const spec *s, jbyteArray input, jboolean enc) {
    if (NULL == input) return NULL;
    jsize length = (*env)->GetArrayLength(env, input);
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    size_t out_length = 0;
    unsigned char *out = crypt_memory(s, (unsigned char *) in, (size_t) length, &out_length, enc);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    jbyteArray result = new_array(env, out, out_length);
    free(out);
    return result;
}

static jboolean crypt_path(JNIEnv *env, const spec *s, jstring src, jstring dst, jboolean enc) {
    if (NULL == src || NULL == dst) return JNI_FALSE;
    const char *src_path = (*env)->GetStringUTFChars(env, src, NULL);
    const char *dst_path = (*env)->GetStringUTFChars(env, dst, NULL);
    int ok = crypt_file(s, src_path, dst_path, enc);
    (*env)->ReleaseStringUTFChars(env, src, src_path);
    (*env)->ReleaseStringUTFChars(env, dst, dst_path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jbyteArray aes_array(JNIEnv *env, jclass c, jint type, jint mode, jint padding, jbyteArray key, jbyteArray iv,
                            jbyteArray input, jboolean enc) {
    spec s;
    return (0 == aes_spec(env, type, mode, padding, key, iv, &s)) ? crypt_array(env, &s, input, enc) : NULL;
}

static jboolean aes_file(JNIEnv *env, jclass c, jint type, jint mode, jint padding, jbyteArray key, jbyteArray iv,
                         jstring src, jstring dst, jboolean enc) {
    spec s;
    return (0 == aes_spec(env, type, mode, padding, key, iv, &s)) ? crypt_path(env, &s, src, dst, enc) : JNI_FALSE;
}

static jbyteArray des_array(JNIEnv *env, jclass c, jint type, jint mode, jint padding, jbyteArray key1, jbyteArray key2,
                            jbyteArray key3, jbyteArray iv, jbyteArray input, jboolean enc) {
    spec s;
    return (0 == des_spec(env, type, mode, padding, key1, key2, key3, iv, &s)) ? crypt_array(env, &s, input, enc) : NULL;
}

static jboolean des_file(JNIEnv *env, jclass c, jint type, jint mode, jint padding, jbyteArray key1, jbyteArray key2,
                         jbyteArray key3, jbyteArray iv, jstring src, jstring dst, jboolean enc) {
    spec s;
    return (0 == des_spec(env, type, mode, padding, key1, key2, key3, iv, &s)) ? crypt_path(env, &s, src, dst, enc)
                                                                                : JNI_FALSE;
}

/* ---- digests and HMAC ---- */

static const EVP_MD *sha_md(jint type) {
    switch (type) {
        case 1: return EVP_sha1();
        case 2: return EVP_sha224();
        case 3: return EVP_sha256();
        case 4: return EVP_sha384();
        case 5: return EVP_sha512();
        default: return NULL;
    }
}

static jbyteArray digest_memory(JNIEnv *env, const EVP_MD *md, const void *data, size_t length) {
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int size = 0;
    if (NULL == md || NULL == data || 1 != EVP_Digest(data, length, out, &size, md, NULL)) return NULL;
    return new_array(env, out, size);
}

static jbyteArray digest_array(JNIEnv *env, const EVP_MD *md, jbyteArray input) {
    if (NULL == input) return NULL;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyteArray result = digest_memory(env, md, in, (size_t) (*env)->GetArrayLength(env, input));
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return result;
}

/* Reads the file in chunks of chunk_size bytes, or of the library's size when that is 0 or less. */
static jbyteArray digest_path(JNIEnv *env, const EVP_MD *md, jstring path, jint chunk_size) {
    if (NULL == md || NULL == path) return NULL;
    size_t chunk = (0 < chunk_size) ? (size_t) chunk_size : DEFAULT_CHUNK;
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *input = fopen(file_path, "rb");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    unsigned char *buffer = (NULL != input) ? malloc(chunk) : NULL;
    EVP_MD_CTX *ctx = (NULL != buffer) ? EVP_MD_CTX_new() : NULL;
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int size = 0;
    size_t count;
    int ok = (NULL != ctx && 1 == EVP_DigestInit_ex(ctx, md, NULL));
    while (ok && 0 < (count = fread(buffer, 1, chunk, input))) ok = (1 == EVP_DigestUpdate(ctx, buffer, count));
    ok = ok && !ferror(input) && 1 == EVP_DigestFinal_ex(ctx, out, &size);
    EVP_MD_CTX_free(ctx);
    free(buffer);
    if (NULL != input) fclose(input);
    return ok ? new_array(env, out, size) : NULL;
}

static jbyteArray hmac_memory(JNIEnv *env, const EVP_MD *md, jbyteArray key, const void *data, size_t length) {
    if (NULL == md || NULL == key || NULL == data) return NULL;
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int size = 0;
    jsize key_length = (*env)->GetArrayLength(env, key);
    jbyte *key_bytes = (*env)->GetByteArrayElements(env, key, NULL);
    int ok = (NULL != HMAC(md, key_bytes, key_length, data, length, out, &size));
    (*env)->ReleaseByteArrayElements(env, key, key_bytes, JNI_ABORT);
    return ok ? new_array(env, out, size) : NULL;
}

static jbyteArray hmac_array(JNIEnv *env, const EVP_MD *md, jbyteArray key, jbyteArray input) {
    if (NULL == input) return NULL;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyteArray result = hmac_memory(env, md, key, in, (size_t) (*env)->GetArrayLength(env, input));
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return result;
}

static jbyteArray md5_digest(JNIEnv *env, jclass c, jbyteArray input) { return digest_array(env, EVP_md5(), input); }
static jbyteArray md5_digest_file(JNIEnv *env, jclass c, jstring path, jint chunk) { return digest_path(env, EVP_md5(), path, chunk); }
static jbyteArray md5_hmac(JNIEnv *env, jclass c, jbyteArray key, jbyteArray input) { return hmac_array(env, EVP_md5(), key, input); }

static jbyteArray sha_digest(JNIEnv *env, jclass c, jint type, jbyteArray input) { return digest_array(env, sha_md(type), input); }
static jbyteArray sha_digest_file(JNIEnv *env, jclass c, jint type, jstring path, jint chunk) { return digest_path(env, sha_md(type), path, chunk); }
static jbyteArray sha_hmac(JNIEnv *env, jclass c, jint type, jbyteArray key, jbyteArray input) { return hmac_array(env, sha_md(type), key, input); }

/* ---- registration ---- */

#define BYTES "[B"
#define STRING "Ljava/lang/String;"

static const JNINativeMethod aes_methods[] = {
    {"nativeEncrypt", "(III" BYTES BYTES BYTES "Z)" BYTES, (void *) aes_array},
    {"nativeEncrypt", "(III" BYTES BYTES STRING STRING "Z)Z", (void *) aes_file},
};

static const JNINativeMethod des_methods[] = {
    {"nativeEncrypt", "(III" BYTES BYTES BYTES BYTES BYTES "Z)" BYTES, (void *) des_array},
    {"nativeEncrypt", "(III" BYTES BYTES BYTES BYTES STRING STRING "Z)Z", (void *) des_file},
};

static const JNINativeMethod md5_methods[] = {
    {"nativeDigest", "(" BYTES ")" BYTES, (void *) md5_digest},
    {"nativeDigest", "(" STRING "I)" BYTES, (void *) md5_digest_file},
    {"nativeHMAC", "(" BYTES BYTES ")" BYTES, (void *) md5_hmac},
};

static const JNINativeMethod sha_methods[] = {
    {"nativeDigest", "(I" BYTES ")" BYTES, (void *) sha_digest},
    {"nativeDigest", "(I" STRING "I)" BYTES, (void *) sha_digest_file},
    {"nativeHMAC", "(I" BYTES BYTES ")" BYTES, (void *) sha_hmac},
};

static int register_class(JNIEnv *env, const char *name, const JNINativeMethod *methods, jint count) {
    jclass type = (*env)->FindClass(env, name);
    return (NULL != type && 0 == (*env)->RegisterNatives(env, type, methods, count)) ? 0 : -1;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if (JNI_OK != (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6)) return JNI_ERR;
    if (0 != register_class(env, "com/fenmero/app/crypto/AES", aes_methods, 2)
        || 0 != register_class(env, "com/fenmero/app/crypto/DES", des_methods, 2)
        || 0 != register_class(env, "com/fenmero/app/crypto/MD5", md5_methods, 3)
        || 0 != register_class(env, "com/fenmero/app/crypto/SHA", sha_methods, 3)) return JNI_ERR;
    return JNI_VERSION_1_6;
}
