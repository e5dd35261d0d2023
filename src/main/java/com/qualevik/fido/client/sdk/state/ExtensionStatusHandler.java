/*
 * Applies a server-driven config extension to stored authenticator records after authentication.
 * Each config key names an AAID and key ID under this subclass's extension name. For each one,
 * postProcess checks that the subclass wants that AAID and finds an assertion in the
 * authentication state from that exact key. The matching stored record is then handed to
 * applyUpdate. The subclass supplies the name, the AAID test and the update.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.AuthenticatorEntry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ConfigStore;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecordStore;
import com.qualevik.fido.client.sdk.tlv.ByteReader;
import com.qualevik.fido.client.sdk.tlv.ParsedAssertion;
import com.qualevik.fido.client.sdk.tlv.SignAssertionParser;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.IOException;

public abstract class ExtensionStatusHandler implements BundleSource {
	/**
	 * Read once, when the handler is constructed.
	 */
	private ConfigStore configStore = SdkFacade.getDelegate();

	@Override
	public Bundle getStatusBundle(AuthenticationState authState) {
		// Matches config keys of the form com.qualevik.<aaid>.<keyId>.<name>. With name forceUnlock,
		// com.qualevik.A.K.forceUnlock gives AAID A and key ID K.
		String pattern = "^" + "com.qualevik".replace(".", "\\.") +
				"\\..*\\..*\\." + extensionName();

		for (String key : configStore.getBundleByPrefix(pattern).keySet()) {
			// Splitting on dots gives [com, qualevik, A, K, name] for a valid key. A key with
			// extra dots in the AAID or key ID gives more than five parts. That aborts the whole
			// scan with PROTOCOL_ERROR, so later keys are not processed.
			String[] bits = key.split("\\.");
			if (bits.length != 5) {
				SdkLogger.error("Invalid " + extensionName() + " extension ID: " + key);
				throw new UafProcessingException(Error.PROTOCOL_ERROR);
			}

			String aaid = bits[2];
			String keyId = bits[3];
			postProcess(aaid, keyId, authState);
		}

		// No status entries are added to the bundle
		return null;
	}

	protected abstract String extensionName();

	/**
	 * Returns without change when the AAID is not requested or no assertion matches. A match stops
	 * both loops at the first assertion whose AAID and key ID equal the config values.
	 */
	protected void postProcess(String aaid, String keyId, AuthenticationState authState) {
		SdkLogger.info("Post process " + extensionName() + " request. AAID: " + aaid + ", Key ID: " + keyId);

		if (!isRequested(aaid, authState)) {
			return;
		}

		boolean found = false;
		SignAssertionParser parser = new SignAssertionParser();
		for (AuthenticatorList<AuthenticatorEntry> auths : authState.wrappers) {
			for (AuthenticatorEntry entry : auths.getAuthenticators()) {
				// Each assertion is base64url-decoded and parsed as TLV so its AAID and key ID
				// tags can be read.
				ByteReader reader = new ByteReader(UafMessageUtils.decodeBase64URL(entry.assertion.assertion));

				ParsedAssertion parsed;
				try {
					parsed = parser.parse(reader, false);

				} catch (IOException x) {
					//Reading from a memory buffer - shouldn't be possible
					throw new RuntimeException("Unexpected error parsing assertion.", x);
				}

				String cmpAaid = new String(parsed.getTags().get(TagType.TAG_AAID.id).value);
				// The raw key ID bytes are re-encoded so they compare against the encoded form
				// used in the config key.
				String cmpKeyId = UafMessageUtils.uafEncodeKeyId(parsed.getTags().get(TagType.TAG_KEYID.id).value);
				if (cmpAaid.equals(aaid) && cmpKeyId.equals(keyId)) {
					found = true;
					break;
				}
			}

			if (found) {
				break;
			}
		}

		if (found) {
			AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
			AuthenticatorRecord record = store.getRecord(aaid, keyId);
			// A matching assertion with no stored record fails with UNEXPECTED_ERROR rather than
			// being skipped.
			if (record == null) {
				SdkLogger.error("Key corresponding to server " + extensionName() + " extension not found. AAID: " +
						aaid + ". Key ID: " + keyId);
				throw new UafProcessingException(Error.UNEXPECTED_ERROR);
			}

			applyUpdate(record);
		}
	}

	protected abstract boolean isRequested(String aaid, AuthenticationState authState);
	protected abstract void applyUpdate(AuthenticatorRecord record);
}
