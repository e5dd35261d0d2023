/*
 * Extends the base model authenticator with the embedded SDK authenticator object that backs it.
 * The object is set once in the constructor and returned unchanged by getSdkAuthenticator.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.sdk.authenticator.Authenticator;

public class SdkAuthenticator extends BaseAuthenticator {

    private com.qualevik.sdk.authenticator.Authenticator sdkAuthenticator;

    public SdkAuthenticator(com.qualevik.fido.client.sdk.model.Authenticator authenticator, com.qualevik.sdk.authenticator.Authenticator sdkAuthenticator) {
        super(authenticator);
        this.sdkAuthenticator = sdkAuthenticator;
    }

    public Authenticator getSdkAuthenticator() {
        return this.sdkAuthenticator;
    }
}
