package com.qualevik.sdk.crypto.encoding;

/**
 * Thrown when text cannot be encoded to, or decoded from, a codec's format.
 */
public class EncodingException extends RuntimeException {

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
