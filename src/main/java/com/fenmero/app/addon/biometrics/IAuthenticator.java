/*
 * Defines a biometric authenticator contract with two families of integer codes and one
 * authenticate call. The authenticate call takes a Context, a Cipher, four display strings and an
 * AuthenticatorListener. The acquisition codes run from 0 to 5, and the error codes fall between 1
 * and 12.
 */
package com.fenmero.app.addon.biometrics;

import android.content.Context;

import javax.crypto.Cipher;

public interface IAuthenticator {

    int BIOMETRIC_ACQUIRED_GOOD = 0;
    int BIOMETRIC_ACQUIRED_PARTIAL = 1;
    int BIOMETRIC_ACQUIRED_INSUFFICIENT = 2;
    int BIOMETRIC_ACQUIRED_IMAGER_DIRTY = 3;
    int BIOMETRIC_ACQUIRED_TOO_SLOW = 4;
    int BIOMETRIC_ACQUIRED_TOO_FAST = 5;
    /**
     * Error codes reuse the numbers of the acquisition codes above. For example, 1 is both
     * ACQUIRED_PARTIAL and ERROR_HW_UNAVAILABLE, so a bare value is meaningful only with its
     * family.
     */
    int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;
    int BIOMETRIC_ERROR_UNABLE_TO_PROCESS = 2;
    int BIOMETRIC_ERROR_TIMEOUT = 3;
    int BIOMETRIC_ERROR_NO_SPACE = 4;
    int BIOMETRIC_ERROR_CANCELED = 5;
    int BIOMETRIC_ERROR_LOCKOUT = 7;
    int BIOMETRIC_ERROR_VENDOR = 8;
    int BIOMETRIC_ERROR_LOCKOUT_PERMANENT = 9;
    int BIOMETRIC_ERROR_USER_CANCELED = 10;
    int BIOMETRIC_ERROR_NO_BIOMETRICS = 11;
    int BIOMETRIC_ERROR_HW_NOT_PRESENT = 12;

    void authenticate(Context context,
                      Cipher crypto,
                      String negativeButtonText,
                      String positiveButtonText,
                      String authenticatorText,
                      String notAttemptedText,
                      AuthenticatorListener listener);
}
