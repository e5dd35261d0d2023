/*
 * Holds the model authenticator record that manager maps, registries and subclasses wrap. The
 * field is package-visible.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.model.Authenticator;

public class BaseAuthenticator {

    Authenticator authenticator;

    public BaseAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public Authenticator getAuthenticator() {
        return this.authenticator;
    }
}
