package com.qualevik.sdk.crypto.envelope;

import androidx.annotation.NonNull;

import java.security.PublicKey;

public class PublicKeyParameters extends SequencedNonceParams {

    private PublicKey publicKey;
    private byte[] data;

    public PublicKeyParameters(int sequence, @NonNull byte[] nonce, @NonNull PublicKey publicKey) {
        super(sequence, nonce);
        this.publicKey = publicKey;
    }

    public PublicKeyParameters(@NonNull PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Set the data to be used for algorithm specific information. AES initialization vector for CDEM1.
     * @param data algorithm specific data
     */
    public void setData (byte[] data) {
        this.data = data;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getData() {
        return data;
    }
}
