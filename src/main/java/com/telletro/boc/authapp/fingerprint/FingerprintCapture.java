package com.telletro.boc.authapp.fingerprint;

import com.qualevik.sdk.authenticator.capture.f;
import com.qualevik.sdk.authenticator.capture.k;

/**
 * Returned by FingerprintAuthenticatorFactory for the fingerprint factor with the standard type.
 */
public class FingerprintCapture extends k {

    public FingerprintCapture() {
    }

    // Intentionally empty: no message is shown
    @Override
    protected void b(int resourceId, boolean showCancel) {
    }

    // Handles the capture result; any non-zero code is passed on to e()
    @Override
    protected void a(f result) {
        // A zero code returns without any further action.
        if (result.a() != 0) {
            e();
        }
    }
}
