/*
 * Finishes each registration record by building its KRD, signing it with the registered key and
 * storing the encoded assertion back on the record. For each record it first hands the
 * authenticator's info to the delegate, keyed by AAID and encoded key ID. It then builds the KRD,
 * signs it, and reads the delegate's extensions for that AAID into the assertion. Records are
 * handled in collection order, and an exception in one stops the loop, leaving later records
 * without assertions.
 */
package com.qualevik.fido.client.sdk.reg;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;

public class AssertionSigner implements RegistrationFinaliser<SdkAuthenticator> {

    private String appId;

    /**
     * The app ID is digested into every KRD this signer builds.
     */
    AssertionSigner(
        @NonNull String appId
    ) {
        this.appId = appId;
    }

    @Override
    public void finaliseRegistrations(
        final Collection<RegistrationRecord<SdkAuthenticator>> registrations
    ) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {

        for (RegistrationRecord<SdkAuthenticator> registration : registrations) {

            SdkAuthenticator sdkAuthenticator = registration.registeredAuthenticator.getAuthenticator();

            SdkFacade.getDelegate()
                .putAuthenticatorExtensions(
                    sdkAuthenticator.getAuthenticator().getAaid(),
                    UafMessageUtils.uafEncodeKeyId(registration.keyId),
                    sdkAuthenticator.getSdkAuthenticator().getInfo()
                );

            // The info's keyStoreType value is kept in finalChallenge. It serves as the key store
            // type both for the KRD's public key lookup and for signing.
            registration.finalChallenge = sdkAuthenticator.getSdkAuthenticator().getInfo().getString("keyStoreType");

            byte[] krd = AssertionEncoder.buildKrd(sdkAuthenticator, appId, new String(registration.keyId), registration.finalChallenge);

            byte[] signature;
            try {
                // The whole KRD, including its tag and length, is the signed data.
                signature = sdkAuthenticator.getSdkAuthenticator().signWithKey(new String(registration.keyId), registration.finalChallenge, krd);
            } catch (Exception e) {
                // When the extendedErrorCodes setting is true, a signing failure is logged and
                // reported as AUTHENTICATOR_ACCESS_DENIED with the original message. Otherwise the
                // original exception propagates.
                if (Boolean.parseBoolean(SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.extendedErrorCodes", "false"))) {
                    SdkLogger.error("Failed to sign assertion");
                    SdkLogger.error(SdkLogger.getStackTrace(e));
                    throw new UafProcessingException(
                        new Error(
                            Error.AUTHENTICATOR_ACCESS_DENIED.getCode(),
                            e.getMessage()
                        )
                    );
                } else {
                    throw e;
                }
            }

            Extension[] extensions = SdkFacade.getDelegate()
                .getAuthenticatorExtensions(
                    sdkAuthenticator.getAuthenticator().getAaid()
                );

            // Null certificates select surrogate attestation, so the assertion carries only the
            // signature.
            registration.registrationAssertion =
                AssertionEncoder.buildAssertion(krd, signature, null, extensions);
        }
    }
}
