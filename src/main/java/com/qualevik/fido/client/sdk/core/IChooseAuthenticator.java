package com.qualevik.fido.client.sdk.core;

/** The app lets the user choose among authenticator sets. */
public interface IChooseAuthenticator {
    void chooseAuthenticator(com.qualevik.fido.client.sdk.model.Authenticator[][] authenticators, IChooseAuthenticatorCallback callback);

    void onPagedUIAuthenticatorsReady(com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators authenticators);
}
