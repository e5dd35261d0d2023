package com.qualevik.fido.client.sdk.registry;

public class AuthenticatorStore {
}
