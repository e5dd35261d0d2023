/*
 * Builds the SecureCipher for CryptoManager's current cipher algorithm, and throws a
 * RuntimeException if initialization has not finished or the algorithm is not "AES". It mirrors
 * CipherFactory but returns an EncryptedFileStore.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;

import com.qualevik.sdk.crypto.file.EncryptedFileStore;

public class SecureCipherFactory {

    public static SecureCipher create(Context context) {
        if (!CryptoManager.getInstance().isInitialized()) {
            throw new RuntimeException("The crypto SDK has not been initialized.");
        }

        String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
        switch (algorithm) {
            case "AES": {
                return new EncryptedFileStore(context);
            }
            default:
                throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
        }
    }
}
