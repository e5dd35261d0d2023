/*
 * Bundles the ciphertext with the IV and wrapped key needed to decrypt it, as
 * Cdem1Algorithm.encrypt fills them from its AES result.
 */
package com.qualevik.sdk.crypto.envelope;

import androidx.annotation.NonNull;

public class EncryptedPayload extends BasePayload {

    private byte[] iv;
    private byte[] wrappedKey;

    public EncryptedPayload(@NonNull byte[] payload, @NonNull byte[] iv, @NonNull byte[] wrappedKey) {
        super(payload);
        this.iv = iv;
        this.wrappedKey = wrappedKey;
    }

    public byte[] getWrappedKey() {
        return wrappedKey;
    }

    public byte[] getIv() {
        return iv;
    }
}
