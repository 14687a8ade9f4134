package com.fenmero.app.addon.biometrics;

import com.fenmero.app.addon.annotation.FenmeroAddon;
import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for Biometrics addon
 */
@FenmeroAddon
public interface IBiometrics extends IFenmeroAddon {

    /**
     * Name ID of addon
     */
    String NAME = "Biometrics";

    /**
     * Entry point for biometric authentication; IAuthenticator holds the result codes.
     */
    IAuthenticator getAuthenticator();
}
