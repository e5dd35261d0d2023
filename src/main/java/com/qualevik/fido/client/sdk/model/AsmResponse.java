/*
 * Status code and extensions shared by the ASM response types.
 */
package com.qualevik.fido.client.sdk.model;

/** ASM response. */
public class AsmResponse {
    public short statusCode;
    public Extension[] exts;
}
