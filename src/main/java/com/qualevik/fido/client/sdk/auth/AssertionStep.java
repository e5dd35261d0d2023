/*
 * Contract for a step that takes authenticator entries and fills each with its result, as
 * AssertionSigner does by writing the signed assertion.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public interface AssertionStep<T extends BaseAuthenticator> {

    void processAuthenticators(Collection<AuthenticatorEntry<T>> aEntryList)
        throws IOException, NoSuchAlgorithmException;
}
