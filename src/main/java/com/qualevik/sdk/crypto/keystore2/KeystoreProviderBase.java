/*
 * Shared base for the file-backed providers. createCrypto returns a FileKeyStore and createStorage
 * a SoftwareStorage, both using the cipher and key that CipherKeys gives for the algorithm
 * CryptoManager reports. Subclasses supply only isAvailable and the type name.
 */
package com.qualevik.sdk.crypto.keystore2;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.TeeKeyStore;
import com.qualevik.sdk.crypto.keystore.FileKeyStore;
import com.qualevik.sdk.crypto.storage.SoftwareStorage;

import java.security.NoSuchAlgorithmException;

public abstract class KeystoreProviderBase implements KeystoreProvider {

	public KeyStoreManager createCrypto(Context context, Bundle extras) throws NoSuchAlgorithmException {

		if (extras == null) {
			extras = new Bundle();
		}
		// A type already set by the caller wins. Otherwise the subclass's type name is written
		// into the caller's bundle, which is changed in place.
		if (extras.getString("keystore.property.type") == null) {
			extras.putString("keystore.property.type", getTypeName());
		}

		String algorithm = CryptoManager.getInstance().getCipherAlgorithm();

		return new FileKeyStore(context,
		                        CipherKeys.createCipher(algorithm),
		                        CipherKeys.getKey(context, algorithm),
		                        extras);
	}

	protected abstract String getTypeName();

	public TeeKeyStore createStorage(Context context, Bundle extras) {

		String algorithm = CryptoManager.getInstance().getCipherAlgorithm();
		// The extras are not used here, so storage is the same for every subclass.
		return new SoftwareStorage(context,
		                           CipherKeys.createCipher(algorithm),
		                           CipherKeys.getKey(context, algorithm));
	}

}
