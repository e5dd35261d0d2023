package com.qualevik.fido.client.sdk.core;

/** An operation whose authenticator UI the app may cancel. */
public interface IUafCancellableClientOperation extends IUafClientOperation {
    void cancelAuthenticationUI();
}
