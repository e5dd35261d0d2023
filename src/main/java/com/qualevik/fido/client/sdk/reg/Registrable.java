package com.qualevik.fido.client.sdk.reg;

public interface Registrable {
}
