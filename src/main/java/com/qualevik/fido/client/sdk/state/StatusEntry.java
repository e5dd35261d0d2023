/*
 * Immutable value holding an AAID, a key id and a flag telling whether that key is still usable;
 * toString joins all three into one line of text.
 */
package com.qualevik.fido.client.sdk.state;

/**
 * Health of one registered key: whether it can still sign.
 */
public class StatusEntry {
    private final String aaid;
    private final String keyId;
    private final boolean valid;

    public StatusEntry(String aaid, String keyId, boolean valid) {
        this.aaid = aaid;
        this.keyId = keyId;
        this.valid = valid;
    }

    public String getAaid() { return aaid; }
    public String getKeyId() { return keyId; }
    public boolean isValid() { return valid; }

    @Override
    public String toString() {
        return "AAID: " + aaid + ", Key ID: " + keyId + ", Valid: " + valid;
    }
}
