/*
 * Declares a byte-array transform with an availability check and a release call.
 * SecureCipherFactory returns this type, and transform declares the same checked exceptions as
 * CipherOperations.encrypt.
 */
package com.qualevik.sdk.crypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

public interface SecureCipher {
    boolean isAvailable();
    void release();
    byte[] transform(byte[] input)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;
}
