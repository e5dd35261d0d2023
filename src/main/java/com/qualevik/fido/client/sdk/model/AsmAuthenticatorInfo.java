package com.qualevik.fido.client.sdk.model;

/** Authenticator description reported by an ASM GetInfo. */
public class AsmAuthenticatorInfo {
    public short authenticatorIndex;
    public Version[] asmVersions;
    public String aaid;
    public short[] attestationTypes;
}
