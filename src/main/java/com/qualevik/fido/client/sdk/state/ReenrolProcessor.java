/*
 * Reenrols an embedded authenticator on the app's own request rather than from a server extension.
 * updateStatus checks SDK initialisation, resolves the authenticator through getAuthenticator,
 * finds the stored key record for the AAID, app ID and user, and calls removeKeys with a freshly
 * generated random. On success it increments the record's reenrol counter and saves the record
 * through the settings store. Missing authenticators, non-embedded or ADoS types, and absent keys
 * all abort with an exception before the authenticator is called.
 */
package com.qualevik.fido.client.sdk.state;

import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration.AuthenticatorType;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.Authenticator;

/**
 * Provides the authenticator reenrol processor that is used to process authenticator reenrolment.
 */
public class ReenrolProcessor implements StatusUpdater {

	/**
	 * Get the authenticator corresponding to the specified AAID.
	 *
	 * @param aaid				AAID
	 * @return					SDK authenticator, or null if the authenticator is not embedded
	 */
	protected Authenticator getAuthenticator(String aaid) {
        // An unknown AAID throws, whereas a known non-embedded one returns null, so callers can
        // tell the two cases apart.
        AuthenticatorType type = AuthenticatorRegistry.getInstance().getTypeByAaid(aaid);
        if (type == null) {
            throw new RuntimeException("An authenticator with AAID " + aaid + " was not found on this device.");
        }

        //Reenrol is only supported by embedded authenticators.
        if (type != AuthenticatorType.Embedded) {
            return null;
        }

        // Embedded registry entries are cast to SdkAuthenticator to reach the underlying
        // Authenticator.
        SdkAuthenticator authData = (SdkAuthenticator) AuthenticatorRegistry.getInstance().getAuthenticatorData(aaid);
        return authData.getSdkAuthenticator();
    }

    /**
     * Reenrol the authenticator with the specified AAID directly.
     *
     * @param aaid			AAID
     * @param user			user
     * @param appId			app ID; the facet ID is used when empty
     */
    @Override
    public void updateStatus(String aaid, String user, String appId) {
        SdkLogger.info("Process reenrol request. AAID: " + aaid + ", User: " + user + ", appId: " + appId);

        if (! SdkContext.getInstance().isInitialised()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }

        Authenticator authenticator = getAuthenticator(aaid);
        if (authenticator == null) {
            throw new RuntimeException("The authenticator with AAID " + aaid + " is not managed by the SDK and therefore does not support reenrol.");
        }

        if (authenticator.getType() == Authenticator.Type.ADOS) {
            throw new RuntimeException("The authenticator with AAID " + aaid + " is an ADoS authenticator and therefore does not support reenrol.");
        }

        // Both null and empty app IDs fall back to the host app's facet ID, so the record lookup
        // always has an app ID to match.
        if (appId == null || appId.length() == 0) {
            appId = UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
            SdkLogger.info("appId is null. Set to facet ID: " + appId);
        }

        // Check if the key exists
        AuthenticatorRecord[] keyRecords = SdkContext.getInstance().getSettings().getRecords(aaid, appId, user);
        // Only the first matching record is updated, even if several match the AAID, app ID and
        // user.
        if (keyRecords.length == 0) {
            SdkLogger.error("Key corresponding to reenrol request not found. AAID: " + aaid + ", User: " + user + ", appId: " + appId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        AuthenticatorRecord keyRecord = keyRecords[0];

        //Generate a random as the reenrol code.
        byte[] randomBytes = null;
        try {
            // Eight random bytes encode to an 11-character Base64 string without padding or line
            // breaks: 64 bits need 11 six-bit characters.
            randomBytes = CryptoUtils.generateRandomBytes(8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate reenrol random.");
        }

        String random = Base64.encodeToString(randomBytes, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);

        boolean reenrolSucceeded;
        try {
            reenrolSucceeded = authenticator.removeKeys(random);
        } catch (Exception e) {
            SdkLogger.error("Failed to reenrol authenticator with AAID: " + aaid + ".");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        // A false result from removeKeys marks the request as a duplicate of one already handled,
        // and the counter is left unchanged.
        if (!reenrolSucceeded) {
        	//Ignore duplicate reenrol request.

            SdkLogger.info("Duplicate reenrol request made for : " + aaid + ". Reenrol request ignored.");
        } else {
            int reenrolCounter = keyRecord.getReenrolCounter();
            // The counter rises by one per successful reenrol, for example from 2 to 3, and
            // updateRecord persists the changed record.
            keyRecord.setReenrolCounter(reenrolCounter + 1);
            SdkContext.getInstance().getSettings().updateRecord(keyRecord);
            SdkLogger.info("Reenrol succeeded.");
        }
    }
}
