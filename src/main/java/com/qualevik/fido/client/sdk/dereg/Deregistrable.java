package com.qualevik.fido.client.sdk.dereg;

public interface Deregistrable {
}
