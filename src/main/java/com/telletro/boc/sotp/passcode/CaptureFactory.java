/*
 * Tells the authenticator SDK which class to use for each factor and type. Standard fingerprint
 * and standard passcode each get a capture class and a separate fragment class from this package.
 * Any other pair goes to the NullClassResolver base. The default class is CustomCaptureActivity
 * for every type.
 */
package com.telletro.boc.sotp.passcode;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.Authenticator.Type;
import com.qualevik.sdk.authenticator.capture.CustomCaptureActivity;
import com.qualevik.sdk.authenticator.NullClassResolver;

public class CaptureFactory
        extends NullClassResolver {
    @Override
    public Class<?> getCaptureClass(Authenticator.Factor factor, Type type) {
        // For the same pairs, this method returns FingerprintRetryCapture and
        // PasscodeRegisterFragment, while getFragmentClass returns FingerprintCapture and
        // PasscodeCapture.
        if (factor == Factor.FINGERPRINT && type == Type.STANDARD) {
            return FingerprintRetryCapture.class;
        } else if (factor == Factor.PASSCODE && type == Type.STANDARD) {
            return PasscodeRegisterFragment.class;
        }
        return super.getCaptureClass(factor, type);
    }

    /**
     * Covers the same pairs as getCaptureClass(Factor, Type) but maps them to other classes; keep both methods
     * in step.
     */
    @Override
    public Class<?> getFragmentClass(Authenticator.Factor factor, Type type) {
        if (factor == Factor.FINGERPRINT && type == Type.STANDARD) {
            return FingerprintCapture.class;
        } else if (factor == Factor.PASSCODE && type == Type.STANDARD) {
            return PasscodeCapture.class;
        }
        return super.getFragmentClass(factor, type);
    }

    @Override
    public Class<?> getDefaultClass(Authenticator.Type type) {
        return CustomCaptureActivity.class;
    }
}
