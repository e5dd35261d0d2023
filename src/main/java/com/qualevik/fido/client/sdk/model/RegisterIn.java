/*
 * Arguments of an ASM Register call; attestationType holds a single chosen type.
 */
package com.qualevik.fido.client.sdk.model;

/** ASM Register arguments. */
public class RegisterIn implements IAsmRequestArgs {
    public String appID;
    public String username;
    public String finalChallenge;
    public short attestationType;
}
