package com.telletro.boc.authapp.fingerprint;

import com.qualevik.sdk.authenticator.capture.AuthResult;
import com.qualevik.sdk.authenticator.capture.FingerprintFragment;

public class FingerprintCaptureRetry extends FingerprintFragment {

    public FingerprintCaptureRetry() {
    }


    // Handles the capture result; any non-zero code is passed on to e()
    @Override
    protected void handleResult(AuthResult result) {
        // A zero code returns without calling e().
        if (result.getCode() != 0) {

            removeKey();

        }
    }
}
