/*
 * Stores the given payload array and returns that same reference from getPayload, without copying.
 */
package com.qualevik.sdk.crypto.envelope;

import androidx.annotation.NonNull;

public abstract class BasePayload implements Payload {

    private byte[] payload;

    BasePayload(@NonNull byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }
}
