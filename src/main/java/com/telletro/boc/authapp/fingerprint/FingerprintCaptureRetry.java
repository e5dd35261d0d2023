package com.telletro.boc.authapp.fingerprint;

import com.qualevik.sdk.authenticator.capture.b_2;
import com.qualevik.sdk.authenticator.capture.f;

public class FingerprintCaptureRetry extends b_2 {

    public FingerprintCaptureRetry() {
    }


    // Handles the capture result; any non-zero code is passed on to e()
    @Override
    protected void a(f result) {
        // A zero code returns without calling e().
        if (result.a() != 0) {

            e();

        }
    }
}
