package com.qualevik.fido.client.sdk.authenticator;

public interface UnsupportedAuthenticatorFilter {
}
