package com.qualevik.fido.client.sdk.core;

/** Callbacks of authenticate(). */
public interface IUafAuthenticationCallback
        extends IChooseAuthenticator, IChooseAccount, IDisplayTransaction, IExternalUafAuthenticationCallback {
}
