package com.telletro.boc.authapp.fingerprint;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.i;

public class FingerprintAuthenticatorFactory extends i {

    // Capture class used for the standard fingerprint authenticator
    @Override
    public Class<?> a(Authenticator.Factor factor, Authenticator.Type type) {
        // Only the fingerprint factor with the standard type is overridden; every other factor and
        // type pair falls through to the superclass choice.
        if (factor == Authenticator.Factor.FINGERPRINT && type == Authenticator.Type.STANDARD) {
            return FingerprintCapture.class;
        } else {
            return super.a(factor, type);
        }
    }

    // Fragment class used for the standard fingerprint authenticator
    @Override
    public Class<?> b(Authenticator.Factor factor, Authenticator.Type type) {
        // Matches the same pair as a(), so the two overrides must change together.
        if (factor == Authenticator.Factor.FINGERPRINT && type == Authenticator.Type.STANDARD) {
            return FingerprintCaptureRetry.class;
        } else {
            return super.b(factor, type);
        }
    }
}
