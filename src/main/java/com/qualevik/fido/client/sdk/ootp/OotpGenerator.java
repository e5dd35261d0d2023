/*
 * Starts OOTP generation through an authentication launcher and reports the time left in the
 * current OOTP step.
 */
package com.qualevik.fido.client.sdk.ootp;

import com.qualevik.fido.client.sdk.auth.AuthenticationLauncher;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;

public interface OotpGenerator {

    void generateOotp(AuthenticationLauncher authenticationProcessor,
                      String appId, String userId,
                      IFidoSdk.AuthenticatorFilter authenticatorFilter, IFidoSdk.OOTPGenerationMode mode,
                      OOTPGenerationCallback callback);

    /**
     * In OotpGenerationOperation, this returns the seconds remaining in the current time step, not
     * the interval length.
     */
    int getTimeInterval();

}
