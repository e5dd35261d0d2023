package com.qualevik.sdk.crypto.exception;

/**
 * Thrown when an operation inside the trusted environment fails (for example, a key is not found).
 */
public class TrustedOperationException extends SecurityFactoryException {

    public TrustedOperationException(String message) {
        super(message);
    }

    public TrustedOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
