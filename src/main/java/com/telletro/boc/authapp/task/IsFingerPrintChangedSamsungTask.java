/*
 * Detects on Samsung devices whether the set of enrolled fingerprints has changed since it was
 * last recorded. process uses the Samsung Pass SDK to check that feature 3 is enabled and a finger
 * is registered, then calls hasFingerprintChanged. The first check after registration finds no
 * record, because registration means a FIDO context is present and a FIO key is stored. That check
 * encrypts the current fingerprint unique IDs under the "pref_fio_key" keystore alias and writes
 * them to a private file. Later checks decrypt that file and report a change when any currently
 * registered ID is missing from it.
 */
package com.telletro.boc.authapp.task;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IsFingerPrintChangedSamsungTask {

	private Context context;
	private final String manufacturer = "samsung";
	private static final String uniqueIdFileName = "UniqueID";

	public IsFingerPrintChangedSamsungTask(Context context) {
		this.context = context;
	}

	private void saveFingerprintIds() {
		// The file is opened in private mode, which truncates it, so each save replaces the
		// earlier record. Each ID is encrypted separately, and the ciphertexts are appended with
		// no separator.
		try (FileOutputStream fos = context.openFileOutput(uniqueIdFileName, Context.MODE_PRIVATE)) {
			SpassFingerprint spassFingerprint = new SpassFingerprint(context);
			if (spassFingerprint.getRegisteredFingerprintUniqueID() != null) {
				for (int i = 0; i < spassFingerprint.getRegisteredFingerprintUniqueID().size(); i++) {
					// fingerprint entries are read by position
					byte[] uniqueIdBuffer = encryptValue("pref_fio_key",
						spassFingerprint.getRegisteredFingerprintUniqueID().valueAt(i).toString().getBytes());
					// An ID whose encryption failed is skipped, so the record can hold fewer IDs
					// than are registered.
					if (uniqueIdBuffer != null) {
						fos.write(uniqueIdBuffer);
					}
				}
			}
		} catch (UnsupportedOperationException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception, from creating the keystore, creating the key or encrypting, yields null so
	 * the caller can skip that value.
	 */
	private byte[] encryptValue(String key, byte[] value) {
		try {
			KeyStoreManager keyStore = SecureStorageFactory.createKeyStore(context, new Bundle());
			keyStore.createSecretKey(key, new Bundle());
			return keyStore.encryptWithKey(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private byte[] decryptValue(String key, byte[] value, Context context) {
		try {
			KeyStoreManager keyStore = SecureStorageFactory.createKeyStore(this.context, new Bundle());
			// Returns null when the alias holds no valid key or when decryption throws.
			if (keyStore.isKeyValid(key)) {
				return keyStore.decryptWithKey(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean hasFingerprintChanged() {
		try {
			if (context.getFileStreamPath(uniqueIdFileName).exists()) {
				FileInputStream fis = context.openFileInput(uniqueIdFileName);
				byte[] buffer = new byte[256];
				String storedUniqueIds = "";
				// The file is read in 256-byte chunks, and each chunk is decrypted on its own. The
				// plaintexts are joined with newlines, and a chunk that fails to decrypt adds
				// nothing.
				while (fis.read(buffer) != -1) {
					byte[] utf8ByteArray = decryptValue("pref_fio_key", buffer, context);
					if (utf8ByteArray != null) {
						storedUniqueIds += new String(utf8ByteArray) + "\n";
					}
				}
				fis.close();
				SpassFingerprint spassFingerprint = new SpassFingerprint(context);
				if (spassFingerprint.getRegisteredFingerprintUniqueID() != null) {
					for (int i = 0; i < spassFingerprint.getRegisteredFingerprintUniqueID().size(); i++) {
						// This is a substring test against the joined text: one registered ID
						// missing from it is enough to report a change. An empty or null ID list
						// reports no change.
						if (!storedUniqueIds.contains(
							spassFingerprint.getRegisteredFingerprintUniqueID().valueAt(i).toString())) {
							return true;
						}
					}
				}
			} else {
				// only if FidoSDK was created and the device is registered
				if (FidoSdkHolder.getContext()!=null &&!AppPreferences.isBlank(AppPreferences.getFioKey())) {
					// Records the baseline only; this call still returns false.
					saveFingerprintIds();
				}
			}
		} catch (UnsupportedOperationException e) {
			// An UnsupportedOperationException means no change is reported; other exceptions are
			// printed and also end in false.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean process() {
		try {
			Spass mSpass = new Spass();
			mSpass.initialize(context);
			// A device without the SDK, with feature 3 disabled or with no finger registered
			// reports no change.
			if (mSpass.isFeatureEnabled(3)) {
				SpassFingerprint spassFingerprint = new SpassFingerprint(context);
				if (spassFingerprint.hasRegisteredFinger()) {
					return hasFingerprintChanged();
				}
			}
		} catch (SsdkUnsupportedException | UnsupportedOperationException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
}
