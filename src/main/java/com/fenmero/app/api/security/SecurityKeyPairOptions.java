package com.fenmero.app.api.security;

/**
 * Options for {@link KeyStoreManager#getKeyPair}. Both are false unless set.
 */
final class SecurityKeyPairOptions {
    /**
     * Generate the key pair when no key exists under the alias yet.
     */
    boolean create;

    /**
     * A generated key can be used only after the user has authenticated.
     */
    boolean userAuthenticationRequired;
}
