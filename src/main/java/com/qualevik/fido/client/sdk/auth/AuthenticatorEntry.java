package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.OperationBase;

/**
 * One authenticator's part in an authentication, and the sign assertion it produced.
 */
public class AuthenticatorEntry<T extends BaseAuthenticator> extends OperationBase<T> {
    public AuthenticatorSignAssertion assertion;
}
