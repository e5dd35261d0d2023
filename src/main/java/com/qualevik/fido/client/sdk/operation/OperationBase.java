package com.qualevik.fido.client.sdk.operation;

/**
 * One authenticator's part in an operation.
 */
public class OperationBase<T extends BaseAuthenticator> {
    public RegisteredAuthenticator<T> registeredAuthenticator;
}
