/*
 * Authentication request from the server: a challenge, transactions, and a policy of acceptable
 * authenticators.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF authentication request. */
public class AuthenticationRequest extends UafProtocolMessageBase {
    public String challenge;
    public Transaction[] transaction;
    public Policy policy;
}
