package com.qualevik.fido.client.sdk.exception;

/**
 * No data encryption key has been received from the server.
 */
public class NoDekException extends RuntimeException {
    public NoDekException(String message) {
        super(message);
    }
}
