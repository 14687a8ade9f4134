/*
 * Wraps one RSA key pair for OAEP encryption and decryption, and reports the key's key-store
 * properties as a map. The constructor prepares one shared Cipher and, when the key store's
 * provider can describe the private key, a KeyInfo. encrypt, decrypt and initDecryptCipher each
 * re-initialise that single Cipher before use, so a cipher handed out by initDecryptCipher changes
 * mode once encrypt runs. Every failure path returns null (or false) instead of throwing. Without
 * a KeyInfo, getKeyInfoMap and isUserAuthenticationRequired have nothing to report.
 */
package com.fenmero.app.api.security;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.fenmero.app.utilities.JSONUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

@TargetApi(23)
final class SecurityKeyPair {

    private static final String logTag = "Fenmero_" + SecurityKeyPair.class.getSimpleName();

    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    /**
     * Null when no KeyInfo could be obtained in the constructor; getKeyInfoMap and
     * isUserAuthenticationRequired depend on it.
     */
    private final KeyInfo keyInfo;
    /**
     * One instance shared by every encrypt and decrypt call; null when the transformation is
     * unavailable, which makes all three cipher methods return null.
     */
    private Cipher cipher;

    SecurityKeyPair(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;

        try {
            // OAEP with a SHA-256 digest; getInstance failing leaves the pair usable only for
            // getKeyInfoMap and isUserAuthenticationRequired.
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            cipher = null;
        }

        // KeyInfo is requested from a KeyFactory of the key store's own provider; a missing key
        // store, provider or provider name, or a refused spec, leaves keyInfo null.
        KeyStore keyStore = KeyStoreManager.getInstance().getKeyStore();
        KeyInfo keyInfo = null;

        if (keyStore != null) {
            Provider provider = keyStore.getProvider();
            if (provider != null) {
                String providerName = provider.getName();
                if (providerName != null) {
                    try {
                        KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), providerName);
                        keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
                    } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException ignore) {
                    }
                }
            }
        }

        this.keyInfo = keyInfo;
    }

    /**
     * Returns null if init failed, so the caller never gets a cipher left in its previous mode.
     */
    Cipher initDecryptCipher() {
        // When the cipher itself is null this skips init and returns null.
        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
            } catch (InvalidKeyException ignore) {
                return null;
            }
        }
        return cipher;
    }

    /**
     * Returns null instead of throwing. With a 2048-bit key and SHA-256 OAEP, input over 256 -
     * 2*32 - 2 = 190 bytes ends here as null.
     */
    byte[] doFinal(Cipher cipher, byte[] src) {
        try {
            return cipher.doFinal(src);
        } catch (BadPaddingException | IllegalBlockSizeException ignore) {
        }
        return null;
    }

    byte[] decrypt(byte[] encrypted) {
        if (cipher == null) return null;
        try {
            // Re-initialised on every call because encrypt may have left the shared cipher in
            // encrypt mode.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (InvalidKeyException ignore) {
            return null;
        }
        return doFinal(cipher, encrypted);
    }

    HashMap<String, Object> getKeyInfoMap() {

        // Callers get null, not an empty map, when the key store could not describe the key.
        if (keyInfo == null) return null;

        HashMap<String, Object> result = new HashMap<>();

        // Empty arrays are left out, so a key with no block modes has no "blockModes" entry at
        // all.
        String blockModes[] = keyInfo.getBlockModes();
        if (blockModes.length > 0) result.put("blockModes", blockModes);

        String digests[] = keyInfo.getDigests();
        if (digests.length > 0) result.put("digests", digests);

        String encryptionPaddings[] = keyInfo.getEncryptionPaddings();
        if (encryptionPaddings.length > 0)
            result.put("encryptionPaddings", encryptionPaddings);

        // keySize is always present; the validity dates appear only when set and are formatted
        // through JSONUtility.
        result.put("keySize", keyInfo.getKeySize());

        Date keyValidityForConsumptionEnd = keyInfo.getKeyValidityForConsumptionEnd();
        if (keyValidityForConsumptionEnd != null) {
            result.put("keyValidityForConsumptionEnd", JSONUtility.formatDate(keyValidityForConsumptionEnd));
        }
        Date keyValidityForOriginationEnd = keyInfo.getKeyValidityForOriginationEnd();
        if (keyValidityForOriginationEnd != null) {
            result.put("keyValidityForOriginationEnd", JSONUtility.formatDate(keyValidityForOriginationEnd));
        }
        Date keyValidityStart = keyInfo.getKeyValidityStart();
        if (keyValidityStart != null) {
            result.put("keyValidityStart", JSONUtility.formatDate(keyValidityStart));
        }

        // Always put, even if the alias is null.
        result.put("keyAlias", keyInfo.getKeystoreAlias());

        String origin;
        // Any origin other than generated or imported, including combined flags, reports as
        // UNKNOWN.
        switch (keyInfo.getOrigin()) {
            case KeyProperties.ORIGIN_GENERATED:
                origin = "GENERATED";
                break;
            case KeyProperties.ORIGIN_IMPORTED:
                origin = "IMPORTED";
                break;
            default:
                origin = "UNKNOWN";
                break;
        }
        result.put("origin", origin);

        // Each set purpose flag adds its name in a fixed order; for example encrypt plus decrypt
        // yields ["ENCRYPT", "DECRYPT"]. With no flags set the key is omitted.
        ArrayList<String> purposesList = new ArrayList<>();
        int purposes = keyInfo.getPurposes();
        if ((purposes & KeyProperties.PURPOSE_ENCRYPT) != 0) {
            purposesList.add("ENCRYPT");
        }
        if ((purposes & KeyProperties.PURPOSE_DECRYPT) != 0) {
            purposesList.add("DECRYPT");
        }
        if ((purposes & KeyProperties.PURPOSE_SIGN) != 0) {
            purposesList.add("SIGN");
        }
        if ((purposes & KeyProperties.PURPOSE_VERIFY) != 0) {
            purposesList.add("VERIFY");
        }
        if ((purposes & KeyProperties.PURPOSE_WRAP_KEY) != 0) {
            purposesList.add("WRAP_KEY");
        }
        if (purposesList.size() > 0) result.put("purposes", purposesList);

        String signaturePaddings[] = keyInfo.getSignaturePaddings();
        if (signaturePaddings.length > 0)
            result.put("signaturePaddings", signaturePaddings);

        result.put("userAuthenticationValidityDurationSeconds", keyInfo.getUserAuthenticationValidityDurationSeconds());

        result.put("insideSecureHardware", keyInfo.isInsideSecureHardware());

        // These two getters exist from API 24 on, so older devices omit both keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result.put("invalidatedByBiometricEnrollment", keyInfo.isInvalidatedByBiometricEnrollment());
            result.put("userAuthenticationValidWhileOnBody", keyInfo.isUserAuthenticationValidWhileOnBody());
        }

        result.put("userAuthenticationRequired", keyInfo.isUserAuthenticationRequired());
        result.put("userAuthenticationRequirementEnforcedBySecureHardware", keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware());

        // These two getters only exist from API 28, so older devices omit the keys entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result.put("trustedUserPresenceRequired", keyInfo.isTrustedUserPresenceRequired());
            result.put("userConfirmationRequired", keyInfo.isUserConfirmationRequired());
        }

        return result;
    }

    byte[] encrypt(byte[] src) {
        if (cipher == null) return null;

        try {
            // The public key is rebuilt from its X.509 encoding through the default-provider
            // KeyFactory, and that rebuilt key, not the stored field, initialises the cipher.
            String algorithm = publicKey.getAlgorithm();
            byte[] encodedKey = publicKey.getEncoded();
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encodedKey);
            KeyFactory kf = KeyFactory.getInstance(algorithm);
            PublicKey publicKey = kf.generatePublic(x509KeySpec);

            // Explicit OAEP parameters: SHA-256 as the main digest but SHA-1 inside MGF1, so
            // decryption must use the same pairing.
            AlgorithmParameterSpec algorithmParameterSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

            cipher.init(Cipher.ENCRYPT_MODE, publicKey, algorithmParameterSpec);

            // Oversized input, like any other listed exception, falls through and returns null.
            return cipher.doFinal(src);
        } catch (BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | InvalidAlgorithmParameterException ignore) {
        }
        return null;
    }

    boolean isUserAuthenticationRequired() {
        // False both when the key needs no authentication and when no KeyInfo is available.
        return keyInfo != null && keyInfo.isUserAuthenticationRequired();
    }

}
