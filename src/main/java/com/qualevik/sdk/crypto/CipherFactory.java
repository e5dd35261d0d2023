/*
 * Builds the DataCipher for the cipher algorithm that CryptoManager currently holds, after
 * checking that CryptoManager has finished initializing. With the default "AES" setting it returns
 * a DataEncryptor bound to the given Context.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;

import com.qualevik.sdk.crypto.encryption.DataEncryptor;

public class CipherFactory {

    public static DataCipher create(Context context) {
        if (!CryptoManager.getInstance().isInitialized()) {
            throw new RuntimeException("The crypto SDK has not been initialized.");
        }

        String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
        switch (algorithm) {
            case "AES": {
                return new DataEncryptor(context);
            }
            default:
                throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
        }
    }
}
