package com.qualevik.sdk.crypto.envelope;

public interface CryptoConstants {

    /**
     * The algorithm ID of the current algorithm in use
     */
    String algorithmId = "CDEM1";
}
