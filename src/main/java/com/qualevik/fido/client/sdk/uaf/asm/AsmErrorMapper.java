package com.qualevik.fido.client.sdk.uaf.asm;

public class AsmErrorMapper {
}
