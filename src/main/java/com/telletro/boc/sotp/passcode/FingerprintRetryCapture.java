/*
 * Reacts to a fingerprint result from FingerprintFragment2 the same way FingerprintCapture does:
 * any code other than 0 calls removeKey().
 */
package com.telletro.boc.sotp.passcode;

import com.qualevik.sdk.authenticator.capture.AuthResult;
import com.qualevik.sdk.authenticator.capture.FingerprintFragment2;

public class FingerprintRetryCapture extends FingerprintFragment2 {

    @Override
    protected void handleResult(AuthResult result) {
        if (result.getCode() != 0) {
            this.removeKey();

        }
    }

}
