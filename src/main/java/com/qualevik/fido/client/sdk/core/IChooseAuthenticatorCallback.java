package com.qualevik.fido.client.sdk.core;

/** The app hands back the authenticators the user chose. */
public interface IChooseAuthenticatorCallback {
    void onChooseAuthenticatorComplete(com.qualevik.fido.client.sdk.model.Authenticator[] authenticators);

    void onChooseAuthenticatorComplete(com.qualevik.fido.client.sdk.model.Authenticator[][] authenticators);

    void onChooseAuthenticatorFailed(String message);
}
