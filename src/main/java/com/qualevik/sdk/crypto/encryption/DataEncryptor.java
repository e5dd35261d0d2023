/*
 * Encrypts data with a key that each instance loads once. The legacy key from the key manager is
 * used if one exists; otherwise the key from getOrCreateCipherKey is used. The key's source
 * selects which of two stream ciphers encrypts, and the one for the second key is set to SHA-256
 * digests. Any failure during encryption surfaces as an unchecked RuntimeException.
 */
package com.qualevik.sdk.crypto.encryption;

import android.content.Context;

import com.qualevik.sdk.crypto.DataCipher;
import com.qualevik.sdk.crypto.cipher.CipherKeyManager;
import com.qualevik.sdk.crypto.cipher.DefaultStreamCipher;

import javax.crypto.SecretKey;

public class DataEncryptor implements DataCipher {

    private Context context;
    private CipherKeyManager keyStore;
    private DefaultStreamCipher storedKeyMac;
    private DefaultStreamCipher newKeyMac;

    private SecretKey key;
    /**
     * Records which branch supplied the key, so every call to process uses the cipher that matches
     * it.
     */
    private boolean keyFromStore;

    public DataEncryptor(Context ctx) {
        context = ctx;
        keyStore = new CipherKeyManager();
        storedKeyMac = new DefaultStreamCipher();
        newKeyMac = new DefaultStreamCipher();
        newKeyMac.setDigestAlgorithm("SHA-256");
    }

    @Override
    public byte[] process(byte[] data) {
        ensureKey();

        SecretKey encryptionKey = key;
        DefaultStreamCipher mac = keyFromStore ? storedKeyMac : newKeyMac;
        try {
            return mac.encrypt(data, encryptionKey);
        } catch (Exception e) {
            // The original exception is kept as the cause.
            throw new RuntimeException(e);
        }
    }

    private void ensureKey() {
        // The loaded key is cached; the lookup only runs again if it produced null.
        if (key == null) {
            // Prefer the legacy key when one exists, otherwise fall back to the cipher key
            SecretKey derivedKey = keyStore.getLegacyKey(context);
            if (derivedKey != null) {
                key = derivedKey;
                keyFromStore = true;
            } else {
                key = keyStore.getOrCreateCipherKey(context);
                keyFromStore = false;
            }
        }
    }

}
