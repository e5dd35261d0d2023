package com.qualevik.sdk.fingerprint;

/**
 * Callback for status codes, data payloads and errors.
 */
public interface AuthCallback {
    /**
     * Delivers a data payload.
     * @param payload The payload data as a buffer
     */
    void onData(byte[] payload);

    /**
     * Reports a status code.
     * @param statusCode The status code
     */
    void onStatus(int statusCode);

    /**
     * Reports an error code.
     * @param errorCode The error code
     */
    void onError(int errorCode);
}
