/*
 * Declares a store that keeps keys by alias, such as the data encryption key passed to storeKey,
 * and encrypts or decrypts raw bytes. Only encryptData and storeKey declare cipher-related checked
 * exceptions. loadKey is addressed by file name rather than alias and can throw
 * FileNotFoundException.
 */
package com.qualevik.sdk.crypto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

public interface TeeKeyStore {
    byte[] decryptData(byte[] raw);

    boolean deleteKey(String alias);

    byte[] encryptData(byte[] bytes)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    String getName();

    boolean hasKey(String alias);

    byte[] loadKey(String fileName) throws FileNotFoundException;

    void storeKey(String alias, byte[] dek)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;
}
