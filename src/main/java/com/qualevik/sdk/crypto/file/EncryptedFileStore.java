/*
 * Re-encrypts a blob from a legacy key to the current storage key. isAvailable fetches the legacy
 * wrap key from CipherKeyManager and caches it in wrapKey. transform decrypts its input with that
 * key, then encrypts the result with the storage key, which it fetches or creates on first use.
 * release removes the legacy key and marks the store closed, after which isAvailable returns
 * false.
 */
package com.qualevik.sdk.crypto.file;

import android.content.Context;

import com.qualevik.sdk.crypto.SecureCipher;
import com.qualevik.sdk.crypto.cipher.CipherKeyManager;
import com.qualevik.sdk.crypto.cipher.DefaultStreamCipher;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class EncryptedFileStore implements SecureCipher {

    private Context context;
    private CipherKeyManager keyManager;
    private SecretKey wrapKey;
    private SecretKey storageKey;
    private DefaultStreamCipher encryptor;
    private DefaultStreamCipher digest;
    private boolean closed;

    public EncryptedFileStore(Context context) {
        this.context = context;
        keyManager = new CipherKeyManager();
        encryptor = new DefaultStreamCipher();
        digest = new DefaultStreamCipher();
        digest.setDigestAlgorithm("SHA-256");
    }

    @Override
    public boolean isAvailable() {
        if (closed) return false;
        wrapKey = keyManager.getLegacyKey(context);
        return (wrapKey != null);
    }

    @Override
    public byte[] transform(byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        // isAvailable is called only when no wrap key is cached yet, so the first transform can
        // run without a prior isAvailable call. A null return means no legacy key was found.
        if (wrapKey != null || isAvailable()) {
            if (storageKey == null) {
                storageKey = keyManager.getOrCreateCipherKey(context);
            }
            byte[] decrypted = encryptor.decrypt(data, wrapKey);
            return digest.encrypt(decrypted, storageKey);
        } else {
            return null;
        }
    }

    @Override
    public void release() {
        keyManager.removeLegacyKey(context);
        closed = true;
    }

}
