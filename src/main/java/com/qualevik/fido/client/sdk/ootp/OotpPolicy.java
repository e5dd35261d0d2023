package com.qualevik.fido.client.sdk.ootp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.TeeKeyStore;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * Keeps the OOTP policy in the default shared preferences under "ootpPolicy", encrypted by secure
 * storage and then Base64 encoded.
 */
public class OotpPolicy {

	/**
	 * This method will return the OOTP policy setting
	 *
	 * @return this will return the OOTP policy String, or null if none is stored
	 * @throws SecurityFactoryException
	 */
	public static String getOotpPolicy() throws SecurityFactoryException {
		Context context = SdkContext.getInstance().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String result;
		// A missing key means no policy was stored or it was cleared, so null is returned without
		// creating secure storage.
		String encodedEncryptedPolicy = prefs.getString("ootpPolicy", null);
		if (encodedEncryptedPolicy != null) {
			TeeKeyStore secureStorage = SecureStorageFactory.createSecureStorage(SdkContext.getInstance().getContext());
			byte[] encryptedPolicy = Base64.decode(encodedEncryptedPolicy, Base64.DEFAULT);
			// The bytes become a String with the platform default charset, which matches the
			// getBytes() call in setOotpPolicy.
			String decryptedPolicy = new String(secureStorage.decryptData(encryptedPolicy));
			result = decryptedPolicy;
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * This method will store the OOTP policy setting
	 *
	 * @param ootpPolicy the OOTP policy setting to store
	 * @throws SecurityFactoryException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 */
	public static void setOotpPolicy(String ootpPolicy) throws SecurityFactoryException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		// A null policy is ignored and any stored policy stays in place; clearOotpPolicy is the
		// only way to remove it.
		if (ootpPolicy != null) {

			TeeKeyStore secureStorage = SecureStorageFactory
					.createSecureStorage(SdkContext.getInstance().getContext());
			byte[] encryptedPolicy = secureStorage.encryptData(ootpPolicy.getBytes());
			// Shared preferences hold strings, not byte arrays, so the ciphertext is stored as
			// Base64 text.
			String encodedEncryptedPolicy = Base64.encodeToString(encryptedPolicy, Base64.DEFAULT);

			Context context = SdkContext.getInstance().getContext();
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
			prefs.putString("ootpPolicy", encodedEncryptedPolicy);
			// apply() updates the in-memory preferences at once and writes to disk later, so a
			// following getOotpPolicy already sees the new value.
			prefs.apply();
		}
	}

	/**
	 * This method will clear the OOTP policy setting
	 */
	public static void clearOotpPolicy() {
		Context context = SdkContext.getInstance().getContext();
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.remove("ootpPolicy");
		prefs.apply();
	}
}
