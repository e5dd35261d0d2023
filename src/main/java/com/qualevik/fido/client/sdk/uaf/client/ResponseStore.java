/*
 * Keeps one process-wide map from client id to that client's latest response string. Calling store
 * again for an id replaces the earlier value, and get returns null for an id never stored. Both
 * methods lock the single instance, so threads share one consistent map.
 */
package com.qualevik.fido.client.sdk.uaf.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The last response each external UAF client returned, by client id.
 */
public class ResponseStore {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final ResponseStore instance = new ResponseStore();
    private final Map<String, String> responses = new HashMap<>();

    public static ResponseStore getInstance() {
        return instance;
    }

    public synchronized void store(String clientId, String response) {
        responses.put(clientId, response);
    }

    public synchronized String get(String clientId) {
        return responses.get(clientId);
    }
}
