/*
 * Decides whether stored authenticator keys for a facet, optionally for one user, can still be
 * used. A key is usable when signing a fixed input with it succeeds. For fingerprint
 * authenticators, the fingerprint auth key found by resolveKeyAlias must also still sign.
 * Availability queries treat a facet with no records as available and otherwise need one usable
 * key. Status queries probe every record and report each result.
 */
package com.qualevik.fido.client.sdk.state;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecordStore;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.UIHelper;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.cert.CertificateException;

public class AuthenticatorStatusStore implements KeyStatusStore {
	/**
	 * Fixed input for the canDecrypt probe. Only whether sign returns a result matters.
	 */
	private static byte[] IV = {0, 1, 2, 3, 4, 5, 6, 7};

	/**
	 * Runs the full key probe, so building a status list costs one or more key store operations
	 * per record.
	 */
	private StatusEntry toStatus(AuthenticatorRecord record) {
		return new StatusEntry(record.getAaid(), record.getKeyId(), isKeyUsable(record));
	}

	/**
	 * If an alias is saved in preferences and its key is valid, that alias is returned; otherwise
	 * the legacy fixed alias is checked. With no saved alias, the legacy alias is tried first,
	 * then one picked from the saved key version. Returns null when the last candidate has no
	 * valid key. Exceptions are logged and rethrown.
	 */
	private String resolveKeyAlias(KeyStoreManager keyStore) throws IOException, CertificateException {
		SdkLogger.info("Get fingerprint auth key alias");
		String aka = null;
		String keyAlias;

		try {
			Context context = SdkContext.getInstance().getContext();
			aka = PasscodePrefs.getString(context, "AuthKeyAlias");

			if (aka != null) {
				SdkLogger.info("AKA: " + aka);

				if (keyStore.isKeyValid(aka)) {
					SdkLogger.info(aka + " returned. 2.4.1 mode");
					return aka;

				} else {
					// No key found for the stored alias, fall back to the 2.2 alias
					SdkLogger.info(aka + " not found. 2.2 mode");
					keyAlias = "daon.fingerprint";
				}

			} else {
				SdkLogger.info("No AKA");

				// Work out which older key alias is in use
				boolean valid = false;
				// A failure while probing this alias is treated as not valid, so the version-based
				// lookup still runs.
				try {
					valid = keyStore.isKeyValid("daon.fingerprint");
				} catch (Exception ignored) {
				}

				if (valid) {
					SdkLogger.info("No AKV. daon.fingerprint found and returned. 2.2 mode");
					return "daon.fingerprint";
				}

				int akv = PasscodePrefs.getInt(SdkContext.getInstance().getContext(), "AuthKeyVersion");
				// Version 0 selects a second fixed alias. Any other value is appended to the base
				// alias, so version 5 gives the base alias followed by 5.
				if (akv == 0) {
					SdkLogger.info("No AKV. 2.3 mode");
					keyAlias = "daon.fingerprint2";

				} else {
					SdkLogger.info("AKV. 2.4.0 mode" + akv);
					keyAlias = "daon.fingerprint" + akv;
				}
			}

			if (keyStore.isKeyValid(keyAlias)) {
				SdkLogger.info(keyAlias + " returned.");
				return keyAlias;

			} else {
				SdkLogger.info(keyAlias + " not found. Return null");
				return null;
			}

		} catch (Exception e) {
			SdkLogger.info("Exception while trying to find key. " + e.getMessage());
			throw e;
		}
	}

	/**
	 * The probe passes only when sign returns a non-null result without throwing. Any exception
	 * counts as failure.
	 */
	private boolean canDecrypt(KeyStoreManager keyStore, String keyId) {
		try {
			byte[] result = keyStore.sign(keyId, IV);
			return result != null;

		} catch (Exception x) {
			return false;
		}
	}

	/**
	 * Any exception makes the key unusable, including a key store that cannot be opened or a key
	 * ID that cannot be decoded. For fingerprint authenticators, a null alias from resolveKeyAlias
	 * skips the extra check, so the result rests on the sign probe alone.
	 */
	private boolean isKeyUsable(AuthenticatorRecord record) {
		try {
			KeyStoreManager keyStore = openKeyStore(record.getKeyStore());
			String keyId = UafMessageUtils.uafDecodeKeyId(record.getKeyId());
			if (!canDecrypt(keyStore, keyId)) {
				return false;
			}

			if (UIHelper.getFactor(AuthenticatorRegistry.getInstance().getAuthenticator(record.getAaid())) == Authenticator.Factor.FINGERPRINT) {
				String authKeyAlias = resolveKeyAlias(keyStore);
				if (authKeyAlias != null) {
					if (!tryUseKey(keyStore, authKeyAlias)) {
						return false;
					}
				}
			}

			return true;

		} catch (Exception x) {
			return false;
		}
	}

	// Try to force the key to be used in order to determine whether it has become invalidated
	private boolean tryUseKey(KeyStoreManager keyStore, String authKeyAlias) {
		try {
			// The returned signature is discarded; only whether the call throws matters.
			keyStore.getSigningSignature(authKeyAlias);
			return true;

		} catch (Exception x) {
			return false;
		}
	}

	/**
	 * A record with no key store name uses the Software store order. The key algorithm is set to
	 * EC in every case.
	 */
	private KeyStoreManager openKeyStore(String name) throws SecurityFactoryException {
		String order = name == null ? "Software"
				: name;

		Bundle properties = new Bundle();
		properties.putString("key.property.algorithm",
				"EC");
		properties.putString("keyStoreOrder",
				order);
		properties.putBoolean("useSpecifiedKeyStore", true);

		return SecureStorageFactory.createKeyStore(SdkContext
				.getInstance().getContext(), properties);
	}

	@Override
	public boolean isAvailable(String facetId) {
		// A null or empty facet ID falls back to the calling application's facet.
		String facet = (facetId == null || facetId.length() == 0) ? UafMessageUtils
				.getFacetId(SdkContext.getInstance()
						.getContext()) : facetId;
		AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
		AuthenticatorRecord[] records = store.getRecords(facet);
		// No registered records counts as available. With records, the first usable key returns
		// true and the remaining records are not probed.
		if (records.length == 0) {
			return true;

		} else {
			for (AuthenticatorRecord e : records) {
				if (isKeyUsable(e)) {
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public boolean isAvailableFor(String facetId, String userName) {
		String facet = (facetId == null || facetId.length() == 0) ? UafMessageUtils
				.getFacetId(SdkContext.getInstance()
						.getContext()) : facetId;
		AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
		AuthenticatorRecord[] records = store.getRecordsForUser(facet, userName);

		// Same rule as isAvailable, limited to records stored for this user name.
		if (records.length == 0) {
			return true;

		} else {
			for (AuthenticatorRecord e : records) {
				if (isKeyUsable(e)) {
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public StatusList getStatuses(String facetId) {
		String facet = (facetId == null || facetId.length() == 0) ? UafMessageUtils
				.getFacetId(SdkContext.getInstance()
						.getContext()) : facetId;
		AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
		StatusList statuses = new StatusList();
		AuthenticatorRecord[] records = store.getRecords(facet);

		// Every record gets an entry, usable or not, in the order the store returns them.
		for (AuthenticatorRecord e : records) {
			statuses.add(toStatus(e));
		}

		return statuses;
	}

	@Override
	public StatusList getStatusesFor(String facetId, @NonNull String userName) {
		String facet = (facetId == null || facetId.length() == 0) ? UafMessageUtils
				.getFacetId(SdkContext.getInstance()
						.getContext()) : facetId;
		AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
		StatusList statuses = new StatusList();
		AuthenticatorRecord[] records = store.getRecordsForUser(facet, userName);

		for (AuthenticatorRecord e : records) {
			statuses.add(toStatus(e));
		}

		return statuses;
	}
}
