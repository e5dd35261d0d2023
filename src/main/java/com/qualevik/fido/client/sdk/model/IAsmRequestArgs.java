package com.qualevik.fido.client.sdk.model;

/** Arguments of an ASM request. */
public interface IAsmRequestArgs {
}
