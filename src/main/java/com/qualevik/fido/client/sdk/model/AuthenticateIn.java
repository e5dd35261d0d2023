/*
 * Arguments of an ASM Authenticate call, with the key IDs allowed and any transactions.
 */
package com.qualevik.fido.client.sdk.model;

/** ASM Authenticate arguments. */
public class AuthenticateIn implements IAsmRequestArgs {
    public String appID;
    public String[] keyIDs;
    public String finalChallenge;
    public Transaction[] transaction;
}
