/*
 * Keeps named key blobs inside the external crypto framework rather than in files. storeKey,
 * loadKey, deleteKey and hasKey forward to ExtCrypto's trust command, while encryptData and
 * decryptData use the cipher and key given at construction. Construction fails unless the
 * framework has started initialising and reports ready, so an instance exists only if both checks
 * passed. Debug logging records only the operation and the key name, never the data.
 */
package com.qualevik.sdk.crypto.storage;

import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.CipherOperations;
import com.qualevik.sdk.crypto.TeeKeyStore;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.qualevik.sdk.crypto.trust.ExtCrypto;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Stores key material through the external crypto framework.
 */
public class TeeStorage implements TeeKeyStore {

	private CipherOperations cipher;
	private SecretKey key;
	private boolean debug;

	public TeeStorage(CipherOperations cipher, SecretKey key, Bundle parameters) throws CryptoImplementationNotAvailableException {
		this.cipher = cipher;
		this.key = key;

		if (!ExtCrypto.getInstance().isInitStarted()) {
			throw new CryptoImplementationNotAvailableException("The external crypto framework has not been initialized.");
		}
		if (!ExtCrypto.getInstance().isReady()) {
			throw new CryptoImplementationNotAvailableException("This device is not compatible with the external crypto framework.");
		}

		// The bundle flag is read only when global framework logging is off, so it can turn
		// logging on but never off.
		debug = ExtCrypto.getInstance().isLoggingEnabled();
		if ((parameters != null) && (!debug)) {
			debug = parameters.getBoolean(ExtCrypto.EXT_LOG_KEY, false);
		}
	}

	private void log(String message) {
		if (debug) {
			Log.d(ExtCrypto.LOG_TAG, message);
		}
	}

	@Override
	public String getName() {
		return "TEE";
	}

	@Override
	public void storeKey(final String name, byte[] data) {
		log("write: name: " + name);
		// The data goes to the framework as given, without passing through the cipher.
		ExtCrypto.getInstance().getTrustCommand().store(name, data);
	}

	@Override
	public byte[] loadKey(String name) {
		log("read: name: " + name);
		// Returns whatever the trust command gives back for this name; no decryption is applied
		// here.
		return ExtCrypto.getInstance().getTrustCommand().retrieve(name);
	}

	@Override
	public byte[] encryptData(byte[] plainText) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		return cipher.encrypt(plainText, key);
	}

	@Override
	public boolean deleteKey(final String name) {
		log("remove: name: " + name);
		return ExtCrypto.getInstance().getTrustCommand().delete(name);
	}

	@Override
	public byte[] decryptData(final byte[] cipherText) {
		return cipher.decrypt(cipherText, key);
	}

	@Override
	public boolean hasKey(String name) {
		log("exists: name: " + name);
		return ExtCrypto.getInstance().getTrustCommand().exists(name);
	}
}
