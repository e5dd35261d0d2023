/*
 * Signs a FIDO UAF authentication assertion for each authenticator entry and stores the encoded
 * result on that entry. For every entry it registers the SDK authenticator's info as extensions
 * with the delegate, keyed by AAID and the UAF-encoded key ID. It then builds the raw assertion
 * from the app ID, key ID and optional transaction, and signs it with the named key and account.
 * Finally it encodes the assertion, the signature and the delegate's extension TLV into the
 * entry's assertion field. A signing failure stops the loop with an access-denied
 * UafProcessingException.
 */
package com.qualevik.fido.client.sdk.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class AssertionSigner implements AssertionStep<SdkAuthenticator> {

    private String appId;
    private String keyId;
    private String accountName;
    /**
     * Null when no transaction is being confirmed; the three-argument constructor passes null
     * here.
     */
    private Transaction transaction;

    AssertionSigner(@NonNull String appId, @NonNull String keyId, @NonNull String accountName) {
        this(appId, keyId, accountName, null);
    }

    AssertionSigner(@NonNull String appId, @NonNull String keyId, @NonNull String accountName,
                    @Nullable Transaction transaction) {
        this.appId = appId;
        this.keyId = keyId;
        this.accountName = accountName;
        this.transaction = transaction;
    }

    @Override
    public void processAuthenticators(Collection<AuthenticatorEntry<SdkAuthenticator>> aEntryList)
        throws IOException, NoSuchAlgorithmException {

        // An empty collection does nothing. Entries are handled in iteration order, so a failure
        // leaves earlier entries with their assertions and later ones untouched.
        for(AuthenticatorEntry<SdkAuthenticator> aEntry : aEntryList) {

            SdkAuthenticator authenticator = aEntry.registeredAuthenticator.getAuthenticator();

            // Set the authenticator info
            SdkFacade.getDelegate().putAuthenticatorExtensions(
                    authenticator.getAuthenticator().getAaid(),
                    UafMessageUtils.uafEncodeKeyId(keyId),
                    authenticator.getSdkAuthenticator().getInfo());

            // Get the assertion to sign
            byte[] assertion = AssertionBuilder.buildAssertion(authenticator, appId, keyId, transaction);

            // Now sign
            byte[] signature = null;
            // Any exception from the signer, checked or not, is logged and turned into
            // AUTHENTICATOR_ACCESS_DENIED carrying the exception's localized message.
            try {
                signature =
                    authenticator.getSdkAuthenticator().signWithKey(keyId, accountName, assertion);
            }
            catch(Exception e) {
                SdkLogger.error("Failed to sign assertion");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                throw new UafProcessingException(new Error(Error.AUTHENTICATOR_ACCESS_DENIED.getCode(), e.getLocalizedMessage()));
            }

            // UAF encode the signature
            aEntry.assertion = AssertionBuilder.encodeAssertion(assertion, signature,
                    SdkFacade.getDelegate().getExtensionsTlv(
                            authenticator.getAuthenticator()));
        }
    }
}
