/*
 * Declares the named-entry store that StorageUtils hands out, always as an EncryptedLockStore
 * wrapping the factory's storage. StorageUtils reads entries with getString and writes them with
 * put, and SilentAuthenticator calls invalidate before creating a key. Writing and comparing
 * methods declare the cryptographic checked exceptions, so callers must handle key, algorithm and
 * padding failures. Most readers declare only FileNotFoundException.
 */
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

public interface SecureStorage {
    void put(String name, String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    /**
     * Attempts, base and increment are all passed as strings, so any numeric parsing is the
     * implementation's concern.
     */
    void putKey(String name, String attempts, String base, String increment) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    void putSignTimeout(String name, String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    void remove(String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    /**
     * invalidate and resetAttempts declare no checked exceptions, unlike remove, so
     * implementations must deal with their own failures internally.
     */
    void invalidate(String key);

    void resetAttempts(String key);

    /**
     * StorageUtils.readKey relies on this for "<id>-a006" lookups, and SilentAuthenticator treats
     * a null result as no entry.
     */
    String getString(String key) throws FileNotFoundException;

    Authenticator.Lock recordFailedAttempt(String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    boolean checkValue(String key, String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    String getKeyAlgorithm(String key);

    boolean verifyKey(String key, String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;

    Authenticator.Lock getKeyLock(String key) throws FileNotFoundException;

    boolean deleteKey(String keyName);

    boolean hasEntry(String keyName);

    int getLockSeconds(String key) throws FileNotFoundException;

    int getSignTimeout(String key) throws FileNotFoundException;

    String getKeyValue(String key, String defValue) throws FileNotFoundException;

    long getTimestamp(String key) throws FileNotFoundException;

    String getKeyName(String key);

    /**
     * StorageUtils.writeKey reads this from a newly opened storage and saves it under the key name
     * plus "-a006".
     */
    String getCurrentKeyId();

    TeeKeyStore getKeyStore();
}
