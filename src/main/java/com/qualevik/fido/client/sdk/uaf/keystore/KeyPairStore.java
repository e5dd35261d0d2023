package com.qualevik.fido.client.sdk.uaf.keystore;

import java.security.KeyPair;

/**
 * Key pair held in memory for the current operation (the OTP encryption key).
 */
public class KeyPairStore {
    private static final KeyPairStore instance = new KeyPairStore();
    private KeyPair keyPair;

    public static KeyPairStore getInstance() {
        return instance;
    }

    public synchronized KeyPair getKeyPair() {
        return keyPair;
    }

    public synchronized void storeKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public synchronized void clear() {
        keyPair = null;
    }
}
