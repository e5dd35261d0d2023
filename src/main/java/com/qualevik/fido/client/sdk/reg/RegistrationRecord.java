package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.OperationBase;

/**
 * Tracks the state of a single authenticator registration.
 */
public class RegistrationRecord<T extends BaseAuthenticator>
    extends OperationBase<T>
{
    /**
     * The key ID used / generated as part of this registration.
     */
    public byte[] keyId;

    /**
     * The final challenge passed to this registration authenticator.
     */
    public String finalChallenge;

    /**
     * The registration assertion for this registration.
     */
    public AuthenticatorRegistrationAssertion registrationAssertion;
}
