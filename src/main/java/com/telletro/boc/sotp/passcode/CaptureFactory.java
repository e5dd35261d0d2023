package com.telletro.boc.sotp.passcode;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.Authenticator.Type;
import com.qualevik.sdk.authenticator.capture.CustomCaptureActivity;
import com.qualevik.sdk.authenticator.i;

/**
 * Replaces only the STANDARD fingerprint and passcode classes; every other factor and type
 * combination falls through to the parent.
 */
public class CaptureFactory
        extends i {
    @Override
    public Class<?> a(Authenticator.Factor factor, Type type) {
        if (factor == Factor.FINGERPRINT && type == Type.STANDARD) {
            return FingerprintRetryCapture.class;
        } else if (factor == Factor.PASSCODE && type == Type.STANDARD) {
            return PasscodeRegisterFragment.class;
        }
        return super.a(factor, type);
    }

    /**
     * Covers the same pairs as a(Factor, Type) but maps them to other classes; keep both methods
     * in step.
     */
    @Override
    public Class<?> b(Authenticator.Factor factor, Type type) {
        if (factor == Factor.FINGERPRINT && type == Type.STANDARD) {
            return FingerprintCapture.class;
        } else if (factor == Factor.PASSCODE && type == Type.STANDARD) {
            return PasscodeCapture.class;
        }
        return super.b(factor, type);
    }

    /**
     * Every type is hosted in CustomCaptureActivity; the argument is not used.
     */
    @Override
    public Class<?> a(Authenticator.Type type) {
        return CustomCaptureActivity.class;
    }
}
