/*
 * Detects on API 23 and later whether enrolled fingerprints have changed, using an AndroidKeyStore
 * AES key under the alias "default_key" that requires user authentication. process checks for
 * fingerprint hardware with at least one enrolled finger, then initCipher loads the key. If the
 * key is missing and the app is registered, it is created as a baseline; otherwise the cipher is
 * initialised with it. Android throws KeyPermanentlyInvalidatedException once such a key is
 * invalidated, for example by a new enrollment, and only that case yields true.
 */
package com.telletro.boc.authapp.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class IsFingerPrintChangedTask {

	private KeyStore keyStore;
	private SecretKey secretKey;
	private Cipher cipher;
	private KeyGenerator keyGenerator;
	private Context context;

	/**
	 * Each lookup failure is printed and leaves its field null.
	 */
	public IsFingerPrintChangedTask(Context context) {
		this.context = context;
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		try {
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			e.printStackTrace();
		}

		try {
			cipher = Cipher.getInstance(
					KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
							+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	private void createKey() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The keystore must be loaded before generating. Because the generator is bound to
				// AndroidKeyStore, the new key is stored there under the alias.
				keyStore.load(null);
				// Requiring user authentication makes the platform tie the key to the enrolled
				// fingerprints. CBC with PKCS7 matches the cipher built in the constructor.
				KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("default_key",
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(
						KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
				keyGenerator.init(builder.build());
				secretKey = keyGenerator.generateKey();
			}
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean initCipher() {
		try {
			// Fetched and loaded again on each call, replacing the instance from the constructor.
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey("default_key", null);
			if (key == null) {
				// only if FidoSDK was created and the device is registered
				if (FidoSdkHolder.getContext()!=null&&!AppPreferences.isBlank(AppPreferences.getFioKey())) {
					// On the first run after registration the key is created as the baseline and
					// no change is reported. When the app is not registered, nothing is created
					// and false is returned as well.
					createKey();
					return false;
				}
			} else {
				if (secretKey == null) {
					secretKey = key;
				}
				// Initialising for encryption is what makes the platform check the key; if it
				// succeeds, the enrollments are unchanged.
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
		} catch (KeyPermanentlyInvalidatedException e) {
			return true;
		} catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
		}
		// Reached after a successful init, after key creation, when an unregistered app has no
		// key, or after a swallowed keystore error; each of these means no change.
		return false;
	}

	public boolean process() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(
					Context.FINGERPRINT_SERVICE);
			if (fingerprintManager != null) {
				try {
					if (fingerprintManager.isHardwareDetected()) {
						// Checks whether fingerprint has any enrolled fingers.
						if (fingerprintManager.hasEnrolledFingerprints()) {
							return initCipher();
						}
					}
				} catch (SecurityException e) {
					// Without fingerprint permission, the check reports no change.
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
