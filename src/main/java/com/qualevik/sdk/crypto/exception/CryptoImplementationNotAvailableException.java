package com.qualevik.sdk.crypto.exception;

/**
 * Thrown when a crypto implementation (such as the external crypto framework) is not available on this device.
 */
public class CryptoImplementationNotAvailableException extends SecurityFactoryException {

    public CryptoImplementationNotAvailableException(String message) {
        super(message);
    }

    public CryptoImplementationNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
