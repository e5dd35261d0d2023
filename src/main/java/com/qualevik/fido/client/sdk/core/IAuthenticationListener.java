package com.qualevik.fido.client.sdk.core;

/** Told of a failed attempt with one authenticator. */
public interface IAuthenticationListener {
    void onAuthenticationAttemptFailed(com.qualevik.fido.client.sdk.model.Authenticator authenticator, android.os.Bundle info);
}
