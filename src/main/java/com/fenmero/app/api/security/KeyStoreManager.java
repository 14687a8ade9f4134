/*
 * Holds one process-wide handle to the Android Keystore and returns RSA key pairs stored there by
 * alias, creating a pair on request. The handle is loaded once, lazily, when getInstance first
 * touches the holder class; if loading fails it stays null and every later getKeyPair returns
 * null. getKeyPair either looks up or generates, then reads both keys back from the store, so a
 * pair is returned only when the private key and the certificate's public key are both present.
 */
package com.fenmero.app.api.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * {@link KeyStore}を管理します。
 */
final class KeyStoreManager {

    private static final String logTag = "Fenmero_" + KeyStoreManager.class.getSimpleName();
    private KeyStore keyStore;

    private KeyStoreManager() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The keystore must be loaded before containsAlias or getKey can be called; null is
            // passed because no input stream is read here.
            keyStore.load(null);  // Android Keystoreのロードを行う
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.e(logTag, e.toString());
            keyStore = null;
        }
    }

    /**
     * {@link KeyStoreManager}のインスタンスを取得します。
     */
    public static KeyStoreManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * {@link KeyStoreManager}のインスタンスを保持するクラスです。
     */
    private static final class InstanceHolder {
        /**
         * Created during initialization of the holder class, which the JVM performs once and
         * thread-safely on first access.
         */
        private static final KeyStoreManager instance = new KeyStoreManager();
    }

    /**
     * 鍵ペアを取得します。
     *
     * @param alias         鍵ペアのエイリアス
     * @param keyPairOption 鍵ペアの生成オプション
     * @return {@link SecurityKeyPair}のインスタンス
     */
    SecurityKeyPair getKeyPair(String alias, SecurityKeyPairOptions keyPairOption) {
        // Android Keystore（Android M以降）以外の場合は、サービス非対応
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        if (keyStore == null) return null;

        // With null options neither creation nor user authentication is requested, so only an
        // already stored alias can be returned.
        boolean isCreate = false, isUserAuthenticationRequired = false;
        if (keyPairOption != null) {
            isCreate = keyPairOption.create;
            isUserAuthenticationRequired = keyPairOption.userAuthenticationRequired;
        }

        PrivateKey pk = null;
        PublicKey pu = null;

        // aliasが未登録、かつ鍵ペア生成指示がある場合に鍵ペアの生成を実行する
        boolean isContainsAlias = false;
        try {
            // A failed lookup counts as absent, which with create set leads to a generation
            // attempt.
            isContainsAlias = keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
        }
        if (!isContainsAlias && isCreate) {
            // 鍵ペア生成器の生成
            KeyPairGenerator keyPairGenerator = null;
            try {
                keyPairGenerator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            }

            if (keyPairGenerator != null) {
                // RSA pair for encryption and decryption with OAEP padding and SHA-256 or SHA-512
                // digests; options only shape a new pair, and an existing alias is returned as
                // stored.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                );
                builder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
                builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
                builder.setUserAuthenticationRequired(isUserAuthenticationRequired);
                KeyGenParameterSpec spec = builder.build();

                try {
                    keyPairGenerator.initialize(spec);
                    // The AndroidKeyStore provider stores the generated pair under alias, so the
                    // returned pair is not kept; it is read back below.
                    keyPairGenerator.generateKeyPair();
                    isContainsAlias = true;
                } catch (InvalidAlgorithmParameterException | IllegalStateException e) {
                }
            }
        }

        if (isContainsAlias) {
            try {
                pk = (PrivateKey) keyStore.getKey(alias, null);
                pu = keyStore.getCertificate(alias).getPublicKey();
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            }
        }

        // Any failure along the way leaves a key null and yields null rather than an exception.
        if (pk != null && pu != null) return new SecurityKeyPair(pk, pu);

        return null;
    }

    /**
     * 現在使用している {@link KeyStore} を取得します。
     *
     * @return 現在使用している {@link KeyStore}
     */
    KeyStore getKeyStore() {
        return keyStore;
    }
}
