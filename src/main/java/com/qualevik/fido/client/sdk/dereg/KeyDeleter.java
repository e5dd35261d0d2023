/*
 * Deletes one registered key identified by AAID and key ID. For Embedded or ADoS authenticators it
 * calls the SDK authenticator with the decoded key ID, the recorded key store and an
 * enrolment-data flag. For every type it then removes the stored record. Any failure is logged and
 * rethrown, and the record is left in place.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration.AuthenticatorType;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Perform key deletion
 */

public class KeyDeleter {

    /**
     * Delete key referenced by (aaid, keyid)
     * @param aaId Authenticator AAID
     * @param keyId Authenticator KeyID
     * @throws SecurityFactoryException
     * @throws IOException
     * @throws CertificateException
     */
    public static void deleteKey(String aaId, String keyId, String facetId, KeyDeletionPolicy deletionPolicy) throws SecurityFactoryException, IOException, CertificateException {

        SdkLogger.debug("Attempt to delete key with AAID: " + aaId + " and keyID: " + keyId);

        try {
            AuthenticatorType type = AuthenticatorRegistry.getInstance().getTypeByAaid(aaId);
            // Other authenticator types skip the authenticator call and only lose their stored
            // record.
            if (type == AuthenticatorType.Embedded || type == AuthenticatorType.ADoS) {
                SdkAuthenticator sdkAuth = (SdkAuthenticator) AuthenticatorRegistry.getInstance().getAuthenticatorData(aaId);
                String authenticatorKeyId = UafMessageUtils.uafDecodeKeyId(keyId);
                SdkLogger.debug("Deregister with internal authenticator. Authenticator keyId: " + authenticatorKeyId);
                boolean deleteEnrollmentData = false;
                // Only COULD_DELETE reads the setting, which defaults to "true".
                // Boolean.parseBoolean makes any value other than a case-insensitive "true" false;
                // for example, "yes" gives false.
                if (deletionPolicy == KeyDeletionPolicy.COULD_DELETE) {
                    String deleteEnrollmentDataExtension = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.deleteEnrollmentData", "true");
                    SdkLogger.debug("Delete enrolment data extension value: " + deleteEnrollmentDataExtension);
                    deleteEnrollmentData = Boolean.parseBoolean(deleteEnrollmentDataExtension);
                }
                // The key lives in the key store its registration recorded.
                com.qualevik.fido.client.sdk.storage.AuthenticatorRecord record = SdkContext.getInstance().getSettings().getRecord(aaId, keyId);
                // A missing record passes a null key store name on to the authenticator.
                sdkAuth.getSdkAuthenticator().createKey(authenticatorKeyId, record == null ? null : record.getKeyStore(), deleteEnrollmentData);
            }
            SdkContext.getInstance().getSettings().removeRecord(aaId, keyId);
        } catch (Exception e) {
            SdkLogger.error("Failed to delete key with AAID: " + aaId + " and keyID: " + keyId);
            SdkLogger.error(SdkLogger.getStackTrace(e));
            // The rethrow keeps the declared checked types, so callers see the original exception.
            throw e;
        }
    }
}
