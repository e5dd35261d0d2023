package com.qualevik.fido.client.sdk.model;

/** ASM Authenticate request. */
public class AuthenticateAsmRequest extends AsmRequest {
}
