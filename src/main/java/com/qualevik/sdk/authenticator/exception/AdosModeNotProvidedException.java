package com.qualevik.sdk.authenticator.exception;

/**
 * Thrown when an ADoS request carries neither the ADoS mode extension nor a capture mode hint.
 */
public class AdosModeNotProvidedException extends Exception {

    public AdosModeNotProvidedException(String message) {
        super(message);
    }
}
