package com.qualevik.fido.client.sdk.extension;

/**
 * The OOTP policy sent by the server cannot be read.
 */
public class OotpPolicyException extends RuntimeException {
    public OotpPolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
