/*
 * Server deregistration request listing the AAID and key ID pairs to remove.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF deregistration request. */
public class DeregistrationRequest extends UafProtocolMessageBase {
    public DeregisterAuthenticator[] authenticators;
}
