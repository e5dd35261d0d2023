/*
 * Server registration request: a challenge, the username and the acceptance policy.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF registration request. */
public class RegistrationRequest extends UafProtocolMessageBase {
    public String challenge;
    public String username;
    public Policy policy;
}
