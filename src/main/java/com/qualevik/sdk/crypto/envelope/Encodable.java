package com.qualevik.sdk.crypto.envelope;

public interface Encodable {

    /**
     * Encode
     * @return the encoded bytes
     */
    byte[] encode();
}
