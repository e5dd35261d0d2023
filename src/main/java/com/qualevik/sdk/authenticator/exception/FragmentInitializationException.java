package com.qualevik.sdk.authenticator.exception;

/**
 * Thrown when a capture fragment cannot be created. Carries the authenticator error code and, for
 * a lock, the seconds remaining until it ends (-1 when not known).
 */
public class FragmentInitializationException extends Exception {

    private final int code;
    private final long secondsRemaining;

    public FragmentInitializationException(int code) {
        this(code, null);
    }

    public FragmentInitializationException(int code, String message) {
        this(code, message, -1);
    }

    public FragmentInitializationException(int code, String message, long secondsRemaining) {
        super(message);
        this.code = code;
        this.secondsRemaining = secondsRemaining;
    }

    public int getCode() {
        return code;
    }

    public long getSecondsRemaining() {
        return secondsRemaining;
    }
}
