/*
 * Keystore provider backed by the external crypto framework (ExtCrypto). createCrypto builds the
 * keystore-package TeeKeyStore, and createStorage builds a TeeStorage with the configured cipher
 * and key. isAvailable applies the same two checks the TeeStorage constructor enforces,
 * initialisation started and device ready, but it logs a warning and returns false instead of
 * throwing.
 */
package com.qualevik.sdk.crypto.keystore2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.TeeKeyStore;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.qualevik.sdk.crypto.storage.TeeStorage;
import com.qualevik.sdk.crypto.trust.ExtCrypto;

import java.security.NoSuchAlgorithmException;

public class ExternalKeystoreProvider implements KeystoreProvider {

	public KeyStoreManager createCrypto(Context context, Bundle parameters)
			throws CryptoImplementationNotAvailableException, NoSuchAlgorithmException {
		// Fully qualified to tell it apart from the imported TeeKeyStore interface.
		return new com.qualevik.sdk.crypto.keystore.TeeKeyStore(parameters);
	}

	@Override
	public TeeKeyStore createStorage(Context context, Bundle parameters) throws CryptoImplementationNotAvailableException {

		String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
		// Arguments are evaluated left to right, so the key is fetched or created before the
		// TeeStorage constructor runs its framework checks.
		return new TeeStorage(CipherKeys.createCipher(algorithm), CipherKeys.getKey(context, algorithm), parameters);
	}

	public boolean isAvailable() {
		if (!ExtCrypto.getInstance().isInitStarted()) {
			Log.w("DAON", "The external crypto Framework has not been initialized.");
		} else {
			if (ExtCrypto.getInstance().isReady()) {
				return true;
			}
			Log.w("DAON", "This device is not compatible with the external crypto framework.");
		}
		return false;
	}

}
