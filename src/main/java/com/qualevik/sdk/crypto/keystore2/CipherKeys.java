/*
 * Maps a cipher algorithm name to a cipher object and a secret key. A null name falls back to
 * CryptoManager.ALGORITHM, and only "AES" is recognised; any other name throws RuntimeException.
 * getKey keeps keys in a static map when CryptoManager enables key caching.
 */
package com.qualevik.sdk.crypto.keystore2;

import android.content.Context;

import com.qualevik.sdk.crypto.CipherOperations;
import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.cipher.CipherKeyManager;
import com.qualevik.sdk.crypto.cipher.DefaultStreamCipher;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class CipherKeys {

	private static Map<String, SecretKey> keyCache = new HashMap<>();

	public static CipherOperations createCipher(String algorithm) {
		if (algorithm == null) {
			algorithm = CryptoManager.ALGORITHM;
		}
		switch (algorithm) {
			case "AES":
				DefaultStreamCipher cipher = new DefaultStreamCipher();
				cipher.setDigestAlgorithm("SHA-256");
				return cipher;
			default:
				throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
		}
	}

	public static SecretKey getKey(Context context, String algorithm) {
		SecretKey key = null;
		if (CryptoManager.getInstance().isKeyCached()) {
			// The lookup uses the name as passed, before the null default is applied, while the
			// put below stores the key under the defaulted name.
			key = keyCache.get(algorithm);
		}
		if (key == null) {
			if (algorithm == null) {
				algorithm = CryptoManager.ALGORITHM;
			}
			switch (algorithm) {
				case "AES":
					CipherKeyManager keyManager = new CipherKeyManager();
					key = keyManager.getOrCreateCipherKey(context);
					break;
				default:
					throw new RuntimeException("Unrecognized cipher algorithm: " + algorithm);
			}
			if (CryptoManager.getInstance().isKeyCached()) {
				keyCache.put(algorithm, key);
			}
		}
		return key;
	}

}
