package com.qualevik.fido.client.sdk.model;

/** Sign assertion of one authenticator. */
public class AuthenticatorSignAssertion {
    public String assertionScheme;
    public String assertion;
    public Extension[] exts;
}
