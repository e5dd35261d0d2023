package com.telletro.boc.sotp.passcode;

import com.qualevik.sdk.authenticator.capture.f;
import com.qualevik.sdk.authenticator.capture.k;

public class FingerprintRetryCapture extends k {

    @Override
    protected void a(f result) {
        // Same handling as FingerprintCapture: any nonzero result calls e().
        if (result.a() != 0) {
            this.e();

        }
    }

}
