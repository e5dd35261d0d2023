/*
 * accepted holds alternative authenticator combinations; disallowed holds excluded authenticators.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF policy. */
public class Policy {
    public MatchCriteria[][] accepted;
    public MatchCriteria[] disallowed;
}
