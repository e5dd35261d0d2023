/*
 * Declares symmetric cipher operations on streams and byte arrays, each taking a SecretKey, plus
 * deriveKey, which turns a password and a byte array into such a key. Only the encrypting methods
 * declare checked exceptions. decryptStream and decrypt declare none, so any failure they signal
 * must be an unchecked exception.
 */
package com.qualevik.sdk.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public interface CipherOperations {
    SecretKey deriveKey(String password, byte[] iv) throws NoSuchAlgorithmException,
            InvalidKeySpecException;

    void decryptStream(InputStream in, OutputStream out, SecretKey key);

    void encryptStream(InputStream in, OutputStream out, SecretKey key)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    byte[] encrypt(byte[] input, SecretKey key)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    byte[] decrypt(byte[] data, SecretKey key);
}
