/*
 * A security provider that registers four service classes by name, so the JCA creates them by
 * reflection on each getInstance naming "AndroidKeyStore"; that is why they are public static
 * classes with no-argument constructors. As a Robolectric lifecycle plugin, it empties its shared
 * key map and reinstalls itself before each test. Generator makes an ordinary RSA pair, keeps it
 * in a StoredKey under the spec's alias in that map, and returns the public key together with the
 * StoredKey. Store reads and removes map entries, Factory hands back a StoredKey's KeyInfo, and
 * OaepCipher unwraps a StoredKey and delegates to an ordinary OAEP cipher. Keys exist only after
 * Generator.initialize with a KeyGenParameterSpec followed by generateKeyPair.
 */
package jp.velsalin.bsoku;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The device's key store, which Android gives under the provider name "AndroidKeyStore" and
 * Robolectric lacks: RSA key pairs generated from a KeyGenParameterSpec and kept under their alias
 * (a software key store, on a device with a secure lock screen), their KeyInfo, and the cipher for
 * its private keys, whose OAEP padding takes SHA-1 for MGF1 unless told otherwise, as Android's.
 * Its private keys, like Android's, don't give their material, so only this cipher takes them. A
 * new, empty one for each test, as Robolectric's device is new for each test.
 */
public final class DeviceKeyStore extends Provider implements TestEnvironmentLifecyclePlugin {

    /**
     * Static because the JCA makes a new Store, Generator or OaepCipher on each getInstance, and
     * all of them must see the same entries. Insertion order is kept, so aliases enumerate in
     * generation order. A second key under an existing alias replaces the first.
     */
    private static final Map<String, StoredKey> keys = new LinkedHashMap<>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "the device's key store");
        // Only these services and this one transformation: a request to this provider for any
        // other RSA cipher transformation finds nothing.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("KeyFactory.RSA", Factory.class.getName());
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
    }

    @Override
    public void onSetupApplicationState() {
        // Runs before each test's application is set up. Removing before adding matters, because
        // Security.addProvider does nothing when the name is already installed. Being added last,
        // this provider is passed over by the unnamed KeyPairGenerator.getInstance("RSA") inside
        // Generator, which an earlier, ordinary provider serves.
        keys.clear();
        java.security.Security.removeProvider(getName());
        java.security.Security.addProvider(this);
    }

    /** A private key of the store: the key's material stays inside. */
    static final class StoredKey implements PrivateKey {
        /**
         * The real pair. Its private half is used only by OaepCipher and never leaves through
         * getEncoded.
         */
        final KeyPair pair;
        final KeyInfo info;
        /**
         * Set when the key object is made, which Generator does at generation time. Read back by
         * engineGetCreationDate.
         */
        final Date created = new Date();

        StoredKey(KeyPair pair, KeyInfo info) {
            this.pair = pair;
            this.info = info;
        }

        @Override public String getAlgorithm() { return "RSA"; }
        /**
         * Null format and encoding, as for a key whose material cannot be exported. Ciphers of
         * other providers that need the material have nothing to use.
         */
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }

        Certificate certificate() {
            // A new object on each call, carrying the generated public key. Its encoding is the
            // public key's own encoding.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
                @Override public void verify(PublicKey key) { }
                @Override public void verify(PublicKey key, String provider) { }
                @Override public String toString() { return "certificate of " + info.getKeystoreAlias(); }
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
            };
        }
    }

    /**
     * Entries enter the map only through Generator, so every method that would set or store
     * entries refuses.
     */
    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            // A chain of exactly one certificate, or null for an unknown alias.
            return keys.containsKey(alias) ? new Certificate[] {engineGetCertificate(alias)} : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            return keys.containsKey(alias) ? keys.get(alias).certificate() : null;
        }
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? keys.get(alias).created : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        /**
         * Every entry is a key entry, so none is a certificate entry and no alias is found by
         * certificate.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * KeyStore needs load before any other call. Ignoring the stream lets load(null) succeed
         * while the map keeps its entries.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        /**
         * Stays null until initialize receives a KeyGenParameterSpec; generateKeyPair before that
         * fails on the null spec.
         */
        private KeyGenParameterSpec spec;

        /**
         * Android's store sizes keys through the spec, so a bare key size is refused.
         */
        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // getKeySize is -1 when the spec sets no size, so such a spec yields 2048-bit
                // keys, while a spec asking for 4096 gets 4096.
                final int size = (spec.getKeySize() > 0) ? spec.getKeySize() : 2048;
                // No provider is named, and this one is installed last, so an ordinary RSA
                // generator makes the real pair.
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(size);
                final KeyPair pair = generator.generateKeyPair();
                // Describes the key as outside secure hardware, generated, at software security
                // level and with unlimited uses; the rest copies the spec. getDigests throws when
                // no digests were set, hence the empty array in that case.
                final KeyInfo info = new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED, size,
                        spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                        spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                        spec.isDigestsSpecified() ? spec.getDigests() : new String[0], spec.getBlockModes(),
                        spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                        spec.getUserAuthenticationType(), false, spec.isUserAuthenticationValidWhileOnBody(),
                        spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                        spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
                final StoredKey key = new StoredKey(pair, info);
                keys.put(spec.getKeystoreAlias(), key);
                // The caller gets the real public key, usable with any provider, paired with the
                // StoredKey, the same object the store returns for the alias.
                return new KeyPair(pair.getPublic(), key);
            } catch (java.security.GeneralSecurityException e) {
                // generateKeyPair declares no checked exceptions, so failures surface unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            // Answers getKeySpec(key, KeyInfo.class), or a supertype such as KeySpec, for keys of
            // this store only. Any other key or spec class is refused.
            if (key instanceof StoredKey && keySpec.isAssignableFrom(KeyInfo.class)) {
                return keySpec.cast(((StoredKey) key).info);
            }
            throw new InvalidKeySpecException("only the KeyInfo of a key of the store");
        }

        /**
         * Keys enter the store only by generation, so nothing is built from a spec or translated.
         */
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("keys are generated"); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException { throw new InvalidKeySpecException("keys are generated"); }
        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException { throw new InvalidKeyException("keys are generated"); }
    }

    /** RSA/ECB/OAEPWithSHA-256AndMGF1Padding for a private key of the store. */
    public static final class OaepCipher extends CipherSpi {
        /**
         * Null until an engineInit. The size, parameter, update and final methods all delegate to
         * it.
         */
        private Cipher cipher;

        private void init(int mode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
            // Any key not made by this store, the public key included, is refused here.
            if (!(key instanceof StoredKey)) {
                throw new InvalidKeyException("not a key of the store");
            }
            try {
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                // Given parameters pass through unchanged. Without them, the inner cipher gets
                // explicit OAEP settings: SHA-256 digest, MGF1 with SHA-1 and an empty label. The
                // random source is not passed on.
                cipher.init(mode, ((StoredKey) key).pair.getPrivate(), (null != params) ? params
                        : new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            } catch (java.security.GeneralSecurityException e) {
                // Parameter failures surface as key failures, the only checked type init may
                // throw.
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException { init(mode, key, null); }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException { init(mode, key, params); }
        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            try {
                // AlgorithmParameters are converted to an OAEPParameterSpec, and parameters of
                // another kind fail as an invalid key.
                init(mode, key, (null != params) ? params.getParameterSpec(OAEPParameterSpec.class) : null);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidKeyException(e);
            }
        }
        /**
         * The registered transformation already fixes mode and padding, so requests to change them
         * are ignored.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        /**
         * RSA is not a block cipher in the JCA's sense, hence block size 0 and no IV.
         */
        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int length) { return cipher.update(input, offset, length); }
        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, length, output, outputOffset);
        }
        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, length);
        }
        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException,
                javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, length, output, outputOffset);
        }
    }
}
