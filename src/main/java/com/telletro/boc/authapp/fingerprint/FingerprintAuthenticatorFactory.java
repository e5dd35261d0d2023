package com.telletro.boc.authapp.fingerprint;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.NullClassResolver;

public class FingerprintAuthenticatorFactory extends NullClassResolver {

    // Capture class used for the standard fingerprint authenticator
    @Override
    public Class<?> getCaptureClass(Authenticator.Factor factor, Authenticator.Type type) {
        // Only the fingerprint factor with the standard type is overridden; every other factor and
        // type pair falls through to the superclass choice.
        if (factor == Authenticator.Factor.FINGERPRINT && type == Authenticator.Type.STANDARD) {
            return FingerprintCapture.class;
        } else {
            return super.getCaptureClass(factor, type);
        }
    }

    // Fragment class used for the standard fingerprint authenticator
    @Override
    public Class<?> getFragmentClass(Authenticator.Factor factor, Authenticator.Type type) {
        // Matches the same pair as getCaptureClass(), so the two overrides must change together.
        if (factor == Authenticator.Factor.FINGERPRINT && type == Authenticator.Type.STANDARD) {
            return FingerprintCaptureRetry.class;
        } else {
            return super.getFragmentClass(factor, type);
        }
    }
}
