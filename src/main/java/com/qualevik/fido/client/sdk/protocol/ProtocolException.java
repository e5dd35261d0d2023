package com.qualevik.fido.client.sdk.protocol;

/**
 * A UAF message cannot be built or read.
 */
public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
