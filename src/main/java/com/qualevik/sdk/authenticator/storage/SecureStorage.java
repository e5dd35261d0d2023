package com.qualevik.sdk.authenticator.storage;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.crypto.TeeKeyStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * Key-value storage for authenticator data; StorageUtils hands out instances wrapped in
 * EncryptedLockStore.
 */
public interface SecureStorage {
    /**
     * StorageUtils.writeKey uses this to record a key id under a name ending in "-a006".
     */
    void put(String key, String lock) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    void putKey(String keyAlias, String keyName, String keyId, String name) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    void replace(String keyName, String keyId) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    void remove(String keyAlias) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    /**
     * SilentAuthenticator calls this with its authenticator id before creating a new key.
     */
    void invalidate(String keyName);

    void clearKey(String keyAlias);

    /**
     * Callers such as getDataStoreType treat a null result as no entry.
     */
    String getString(String key) throws FileNotFoundException;

    Authenticator.Lock getLock(String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    boolean checkValue(String key, String lock) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    String getKeyAlgorithm(String key);

    boolean verifyKey(String key, String alias) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    Authenticator.Lock getKeyLock(String keyName) throws FileNotFoundException;

    boolean deleteKey(String keyName);

    boolean hasEntry(String keyName);

    int getCounter(String key) throws FileNotFoundException;

    int getFlags(String key) throws FileNotFoundException;

    String getKeyValue(String key, String keyName) throws FileNotFoundException;

    long getTimestamp(String key) throws FileNotFoundException;

    String getKeyName(String keyAlias);

    String getCurrentKeyId();

    TeeKeyStore getKeyStore();
}
