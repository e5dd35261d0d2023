package com.qualevik.fido.client.sdk.operation;

public interface AuthenticatorRegistration {
}
