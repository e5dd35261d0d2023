// A stand-in for the phone maker's fingerprint SDK (com.samsung.android.sdk.pass): thrown when an
// identify cannot start in the current state.
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends IllegalStateException {

    public SpassInvalidStateException(String message) {
        super(message);
    }
}
