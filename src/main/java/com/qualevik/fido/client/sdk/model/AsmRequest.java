/*
 * Common part of ASM requests. requestType is a String kept apart from the Type enum, which lists
 * the request names.
 */
package com.qualevik.fido.client.sdk.model;

/** ASM request. */
public class AsmRequest {
    public enum Type { GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings }

    public String requestType;
    public Version asmVersion;
    public Integer authenticatorIndex;
    public IAsmRequestArgs args;
    public Extension[] exts;

    public void setArgs(IAsmRequestArgs args) {
        this.args = args;
    }
}
