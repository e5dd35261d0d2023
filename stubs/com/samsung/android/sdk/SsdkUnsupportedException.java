// A stand-in for the phone maker's fingerprint SDK (com.samsung.android.sdk): thrown when the
// device does not support the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
