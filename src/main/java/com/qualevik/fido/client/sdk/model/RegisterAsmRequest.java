package com.qualevik.fido.client.sdk.model;

/** ASM Register request. */
public class RegisterAsmRequest extends AsmRequest {
}
