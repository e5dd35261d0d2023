/*
 * Model authenticator paired with an embedded SDK BundleListener. getSdkAuthenticator returns that
 * same object, and the cast holds because the constructor only accepts a BundleListener.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.BundleListener;

public class AdosAuthenticator extends SdkAuthenticator {

    public AdosAuthenticator(Authenticator authenticator, BundleListener adosAuthenticator) {
        super(authenticator, adosAuthenticator);
    }

    public BundleListener getAdosAuthenticator() {
        return (BundleListener)super.getSdkAuthenticator();
    }

    @Override
	public com.qualevik.sdk.authenticator.Authenticator getSdkAuthenticator() {
        return getAdosAuthenticator();
    }
}
