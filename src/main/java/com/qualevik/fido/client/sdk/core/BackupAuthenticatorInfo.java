package com.qualevik.fido.client.sdk.core;

/** The backup authenticator offered when the chosen one failed. */
public class BackupAuthenticatorInfo {
    private com.qualevik.fido.client.sdk.model.Authenticator authenticator;

    public com.qualevik.fido.client.sdk.model.Authenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(com.qualevik.fido.client.sdk.model.Authenticator authenticator) {
        this.authenticator = authenticator;
    }
}
