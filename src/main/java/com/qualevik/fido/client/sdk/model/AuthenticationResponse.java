/*
 * Authentication reply that carries fcParams and the sign assertions.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF authentication response. */
public class AuthenticationResponse extends UafProtocolMessageBase {
    public String fcParams;
    public AuthenticatorSignAssertion[] assertions;
}
