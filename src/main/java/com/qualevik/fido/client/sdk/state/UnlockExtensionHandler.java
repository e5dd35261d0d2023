/*
 * Handles server-sent unlock extensions in either plain or force mode, chosen by setForceUnlock.
 * provideBundle fetches entries whose keys end with the current keyword, splits out the AAID and
 * key hash, and passes them with the random value to processUnlock. In plain mode an already
 * unlocked authenticator is skipped, and a successful hasValidKey call increments the key record's
 * unlock counter. In force mode the lock state is ignored, the Standard choice UI limits
 * processing to AAIDs in the operation's authenticator groups, and success adds the AAID to
 * forceUnlockAaids instead. The mode in effect when provideBundle runs decides which keys are
 * matched.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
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
import com.qualevik.sdk.authenticator.Authenticator;

import java.util.Set;

/**
 * Provides the unlock extension handler that is used to process authenticator unlocking.
 */
public class UnlockExtensionHandler implements ExtensionBundleProvider {
	private ConfigStore extensionManager;
	/**
	 * Last segment of the extension keys to match; setForceUnlock keeps it in step with
	 * forceUnlock.
	 */
	private String extensionKeyword;
	/**
	 * Read by processUnlock for each entry to decide lock-state checking, group filtering and
	 * where a success is recorded.
	 */
	private boolean forceUnlock;

	/**
	 * Starts in plain mode with the "unlock" keyword.
	 */
	public UnlockExtensionHandler() {
		extensionManager = SdkFacade.getDelegate();
		extensionKeyword = "unlock";
		forceUnlock = false;
	}

	/**
	 * Process the authenticator unlock.
	 *
	 * @param extensionId		AAID
	 * @param keyIdHash			key ID
	 * @param random			random value
	 * @param protocolOperation	protocol operation
	 */
	private void processUnlock(String extensionId, String keyIdHash, String random, AuthenticationState protocolOperation) {
	    SdkLogger.info("Process unlock request. AAID: " + extensionId + ", Key ID: " + keyIdHash + ", Random: " + random + ", Force unlock: " + forceUnlock);

		// Unknown or non-embedded AAIDs abort with UNEXPECTED_ERROR before any key state is read.
		AuthenticatorType authType = AuthenticatorRegistry.getInstance().getTypeByAaid(extensionId);
        if (authType == null) {
            SdkLogger.error("Authenticator corresponding to server unlock extension not found. AAID: " + extensionId + ". Key ID: " + keyIdHash);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        if (authType != AuthenticatorType.Embedded) {
            SdkLogger.error("Authenticator corresponding to server unlock extension must be a non-ADoS embedded authenticator. AAID: " + extensionId + ". Key ID: " + keyIdHash);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        // In plain mode the group filter is skipped entirely. In force mode with the Standard
        // choice UI, an AAID outside every authenticator group, or a null group list, leaves the
        // entry unprocessed without error.
        boolean processUnlock = true;
        if (forceUnlock) {
            IFidoSdk.AuthenticatorChoiceUI authenticatorChoiceUI = SdkContext.getInstance().getAuthenticatorChoiceUI();
            if (authenticatorChoiceUI == IFidoSdk.AuthenticatorChoiceUI.Standard) {
                processUnlock = false;
                if (protocolOperation.authenticatorGroups != null) {
                    for (AuthenticatorGroup group : protocolOperation.authenticatorGroups) {
                        String[] aaids = group.getAaids();
                        for (String aaid : aaids) {
                            if (aaid.equals(extensionId)) {
                                processUnlock = true;
                            }
                        }
                    }
                }
            }
        }

        if (processUnlock) {

            SdkAuthenticator dAuth = (SdkAuthenticator) AuthenticatorRegistry.getInstance().getAuthenticatorData(extensionId);
            // Only plain mode skips an unlocked authenticator; force mode proceeds regardless of
            // lock state.
            if (!forceUnlock && dAuth.getSdkAuthenticator().getLockState() == Authenticator.Lock.UNLOCKED) {
                SdkLogger.info("Authenticator with AAID: " + extensionId + " is not locked. Unlock request ignored.");
            } else {

                // The key record must exist even in force mode, where it is never updated.
                AuthenticatorRecord keyRecord = SdkContext.getInstance().getSettings().getRecord(extensionId, keyIdHash);
                if (keyRecord == null) {
                    SdkLogger.error("Key corresponding to server unlock extension not found. AAID: " + extensionId + ". Key ID: " + keyIdHash);
                    throw new UafProcessingException(Error.UNEXPECTED_ERROR);
                }

                boolean unlocked;
                try {
                    // hasValidKey returning false is logged as a duplicate request, while a thrown
                    // exception becomes UNEXPECTED_ERROR.
                    unlocked = dAuth.getSdkAuthenticator().hasValidKey(random);
                } catch (Exception e) {
                    SdkLogger.error("Failed to unlock authenticator with AAID: " + extensionId + ".");
                    SdkLogger.error(SdkLogger.getStackTrace(e));
                    throw new UafProcessingException(Error.UNEXPECTED_ERROR);
                }
                if (!unlocked) {
                	//Ignore duplicate unlock request.
                	
                    SdkLogger.info("Duplicate unlock request made for : " + extensionId + ". Unlock request ignored.");
                } else {
                    // Plain mode persists an incremented unlock counter, for example from 0 to 1;
                    // force mode instead records the AAID in the operation's forceUnlockAaids.
                    if (!forceUnlock) {
                        int unlockCounter = keyRecord.getUnlockCounter();
                        keyRecord.setUnlockCounter(unlockCounter + 1);
                        SdkContext.getInstance().getSettings().updateRecord(keyRecord);
                        SdkLogger.info("Unlock counter updated.");
                    } else {
                        protocolOperation.forceUnlockAaids.add(extensionId);
                    }
                    SdkLogger.info("Unlock request succeeded.");
                }
            }
        }
    }

	/**
	 * Process each unlock extension found in the extension data.
	 *
	 * @param protocolOperation		protocol operation
	 * @return						always null
	 */
	@Override
    public Bundle provideBundle(ProtocolOperation protocolOperation) {
        // Keys have the form com.qualevik.<AAID>.<keyIdHash>.<keyword>. Because a dot must come
        // directly before the keyword, keys ending in ".forceUnlock" never match plain mode.
        String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\..*\\..*\\." + extensionKeyword;
        // The pattern is built from the current keyword on each call, so a setForceUnlock call
        // takes effect on the next provideBundle.
        Bundle unlockBundles = extensionManager.getBundleByPrefix(regex);

        Set<String> keys = unlockBundles.keySet();
        for (String key : keys) {

            String[] extensionKeys = key.split("\\.");
            // For example, "com.qualevik.ABCD#0001.h1.unlock" splits into 5 parts. A dot inside the
            // AAID or the key hash changes the count and throws PROTOCOL_ERROR.
            if (extensionKeys.length != 5) {
                SdkLogger.error("Invalid unlock extension ID: " + key);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            String extensionId = extensionKeys[2];
            String keyIdHash = extensionKeys[3];
            String random = unlockBundles.getString(key);

            // The cast requires an AuthenticationState; any other operation type throws
            // ClassCastException once a matching entry exists.
            processUnlock(extensionId, keyIdHash, random, (AuthenticationState)protocolOperation);
        }

        return null;
    }

    public void setForceUnlock(boolean forceUnlock) {
        this.forceUnlock = forceUnlock;
		// Keeps the keyword in step with the flag: true selects keys ending in forceUnlock, false
		// selects keys ending in unlock.
		extensionKeyword = (this.forceUnlock == true ? "forceUnlock" : "unlock");
    }
}
