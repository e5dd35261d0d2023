package com.telletro.boc.authapp.fingerprint;

import com.qualevik.sdk.authenticator.capture.AuthResult;
import com.qualevik.sdk.authenticator.capture.FingerprintFragment2;

/**
 * Returned by FingerprintAuthenticatorFactory for the fingerprint factor with the standard type.
 */
public class FingerprintCapture extends FingerprintFragment2 {

    public FingerprintCapture() {
    }

    // Intentionally empty: no message is shown
    @Override
    protected void showMessageResource(int resourceId, boolean showCancel) {
    }

    // Handles the capture result; any non-zero code is passed on to e()
    @Override
    protected void handleResult(AuthResult result) {
        // A zero code returns without any further action.
        if (result.getCode() != 0) {
            removeKey();
        }
    }
}
