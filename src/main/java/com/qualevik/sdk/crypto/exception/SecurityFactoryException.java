package com.qualevik.sdk.crypto.exception;

/**
 * Thrown when no secure storage or key store implementation can be created or used.
 */
public class SecurityFactoryException extends Exception {

    public SecurityFactoryException(String message) {
        super(message);
    }

    public SecurityFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
