package com.telletro.boc.sotp.passcode;

import com.brilalix.com.R;
import com.qualevik.sdk.authenticator.capture.f;
import com.qualevik.sdk.fingerprint.g;
import com.telletro.boc.sotp.ui.RegistrationActivity;

public class FingerprintCapture
        extends com.qualevik.sdk.authenticator.capture.b_2 {
    /**
     * Static, so it must be set before capture starts, and it stays in force for later captures
     * until changed.
     */
    public static Class hostActivity;

    @Override
    protected void a(f result) {
        if (result.a() != 0) {
            this.e();
        }
    }

    @Override
    protected void a(g authenticator) {
        // A null host gets the default description, RegistrationActivity the registration text,
        // and any other host the authentication text.
        if (hostActivity == null) {
            authenticator.a(new com.qualevik.sdk.b.b_2());
        } else if (hostActivity == RegistrationActivity.class) {
            authenticator.a(
                    new com.qualevik.sdk.b.b_2(R.string.fingerprint_description));
        } else {
            authenticator.a(
                    new com.qualevik.sdk.b.b_2(R.string.fingerprint_auth_description));
        }
    }
}
