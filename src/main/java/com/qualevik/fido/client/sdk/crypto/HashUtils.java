/*
 * Computes a digest of a byte array with the named MessageDigest algorithm, throwing
 * NoSuchAlgorithmException when no provider offers it.
 */
package com.qualevik.fido.client.sdk.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public class HashUtils {
    private HashUtils() {
    }

    public static byte[] hash(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }
}
