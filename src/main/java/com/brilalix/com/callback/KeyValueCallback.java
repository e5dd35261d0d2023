package com.brilalix.com.callback;

/**
 * Callback interface for handling key-value pairs.
 */
public interface KeyValueCallback {
    /**
     * Receives one key together with its string value in a single call.
     */
    void handleKeyValue(String key, String value);
}
