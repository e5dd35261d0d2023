/*
 * Contract for writing encrypted capture data into a result Bundle, using parameters from an input
 * Bundle.
 */
package com.qualevik.sdk.authenticator.capture.support;

import android.os.Bundle;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public interface EncryptionScheme {
    void encrypt(byte[] data, Bundle input, Bundle result) throws NoSuchAlgorithmException, InvalidKeySpecException;

    /**
     * Also encrypts a second value alongside the main data.
     */
    void encryptWithVerify(byte[] data, byte[] verify, Bundle input, Bundle result) throws NoSuchAlgorithmException, InvalidKeySpecException;
}
