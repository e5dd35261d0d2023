package com.qualevik.sdk.crypto.cipher;

/**
 * Marker interface for classes that supply the keys used by the ciphers.
 */
public interface CipherKeyProvider {
}
