/*
 * Handles server-sent reenrol extensions during an authentication operation. provideBundle fetches
 * every extension entry whose key matches com.qualevik.<AAID>.<keyIdHash>.reenrol, splits each
 * key, and passes the AAID, the key hash and the random value to processReenrol. processReenrol
 * accepts only embedded authenticators that have a stored key record, asks the authenticator to
 * remove its keys using the random, and on success records the AAID in the operation's
 * reenrolAaids list. Any invalid entry throws a UafProcessingException and stops the loop, leaving
 * earlier entries already processed.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ConfigStore;
import com.qualevik.fido.client.sdk.extension.ExtensionBundleProvider;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration.AuthenticatorType;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;

import java.util.Set;

/**
 * Provides the reenrol extension handler that is used to process authenticator reenrolment.
 */
public class ReenrolExtensionHandler implements ExtensionBundleProvider {
	/**
	 * Extension store obtained from SdkFacade, read once when the handler is constructed.
	 */
	ConfigStore extensionManager = SdkFacade.getDelegate();

	/**
	 * Process the authenticator reenrolment.
	 *
	 * @param extensionId		AAID
	 * @param keyIdHash			key ID
	 * @param random			random value
	 * @param protocolOperation	protocol operation
	 */
	private void processReenrol(String extensionId, String keyIdHash, String random, AuthenticationState protocolOperation) {
	    SdkLogger.info("Process reenrol request. AAID: " + extensionId + ", Key ID: " + keyIdHash + ", Random: " + random);

		// Unknown AAIDs and non-embedded types both abort with UNEXPECTED_ERROR before any key
		// state is touched.
		AuthenticatorType authType = AuthenticatorRegistry.getInstance().getTypeByAaid(extensionId);
		if (authType == null) {
            SdkLogger.error("Authenticator corresponding to server reenrol extension not found. AAID: " + extensionId + ". Key ID: " + keyIdHash);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
		}

		if (authType != AuthenticatorType.Embedded) {
            SdkLogger.error("Authenticator corresponding to server reenrol extension must be a non-ADoS embedded authenticator. AAID: " + extensionId + ". Key ID: " + keyIdHash);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
		}

        IFidoSdk.AuthenticatorChoiceUI authenticatorChoiceUI = SdkContext.getInstance().getAuthenticatorChoiceUI();
        // With the Standard choice UI, the reenrol applies only if the AAID appears in one of the
        // operation's authenticator groups; other UI modes apply it unconditionally. A null group
        // list in Standard mode skips the reenrol without error.
        boolean processReenrol = true;
        if (authenticatorChoiceUI == IFidoSdk.AuthenticatorChoiceUI.Standard) {
            processReenrol = false;
            if (protocolOperation.authenticatorGroups != null) {
                for (AuthenticatorGroup group : protocolOperation.authenticatorGroups) {
                    String[] aaids = group.getAaids();
                    for (String aaid : aaids) {
                        if (aaid.equals(extensionId)) {
                            processReenrol = true;
                        }
                    }
                }
            }
        }

        if (processReenrol) {
        	// The key record lookup only guards against an unknown key; the record itself is not
        	// changed here.
        	AuthenticatorRecord keyRecord = SdkContext.getInstance().getSettings().getRecord(extensionId, keyIdHash);
    		if (keyRecord == null) {
                SdkLogger.error("Key corresponding to server reenrol extension not found. AAID: " + extensionId + ". Key ID: " + keyIdHash);
    			throw new UafProcessingException(Error.UNEXPECTED_ERROR);
    		}

            SdkAuthenticator dAuth = (SdkAuthenticator) AuthenticatorRegistry.getInstance().getAuthenticatorData(extensionId);

            boolean reenrolRequests;
            try {
                // removeKeys returning false is treated as a repeat of a request already handled,
                // not as an error, while any thrown exception becomes UNEXPECTED_ERROR.
                reenrolRequests = dAuth.getSdkAuthenticator().removeKeys(random);
            } catch (Exception e) {
                SdkLogger.error("Failed to reenrol authenticator with AAID: " + extensionId + ".");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                throw new UafProcessingException(Error.UNEXPECTED_ERROR);
            }
            if (!reenrolRequests) {
                SdkLogger.info("Duplicate reenrol request made for : " + extensionId + ". Reenrol request ignored.");
            } else {
                // Only successful removals are recorded in reenrolAaids; a duplicate leaves the
                // list unchanged.
                protocolOperation.reenrolAaids.add(extensionId);
                SdkLogger.info("Reenrol request succeeded.");
            }
        }
    }

	/**
	 * Process each reenrol extension found in the extension data.
	 *
	 * @param protocolOperation		protocol operation
	 * @return						always null
	 */
	@Override
    public Bundle provideBundle(ProtocolOperation protocolOperation) {
		// Keys have the form com.qualevik.<AAID>.<keyIdHash>.reenrol. The bundle value is the random
		// that is passed on to removeKeys.
		String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\..*\\..*\\.reenrol";
		// The anchored pattern is passed to getBundleByPrefix, with the dots of com.qualevik
		// escaped so they match only literal dots.
		Bundle reenrolBundles = extensionManager.getBundleByPrefix(regex);

		Set<String> keys = reenrolBundles.keySet();
		for (String key : keys) {

			String[] extensionKeys = key.split("\\.");
			// For example, "com.qualevik.ABCD#0001.h1.reenrol" splits into 5 parts, with the AAID at
			// index 2 and the key hash at index 3. A dot inside either part changes the count and
			// throws PROTOCOL_ERROR.
			if (extensionKeys.length != 5) {
				SdkLogger.error("Invalid reenrol extension ID: " + key);
				throw new UafProcessingException(Error.PROTOCOL_ERROR);
			}
			String extensionId = extensionKeys[2];
			String keyIdHash = extensionKeys[3];
			String random = reenrolBundles.getString(key);

			// The cast requires an AuthenticationState; any other operation type throws
			// ClassCastException, but only once a matching entry exists, since an empty bundle
			// never reaches this line.
			processReenrol(extensionId, keyIdHash, random, (AuthenticationState)protocolOperation);
		}

		return null;
	}
}
