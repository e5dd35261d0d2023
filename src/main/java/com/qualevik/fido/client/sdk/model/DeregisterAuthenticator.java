package com.qualevik.fido.client.sdk.model;

/** Authenticator key to deregister. */
public class DeregisterAuthenticator {
    public String aaid;
    public String keyID;
}
