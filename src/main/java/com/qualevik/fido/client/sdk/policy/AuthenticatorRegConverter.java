package com.qualevik.fido.client.sdk.policy;

public class AuthenticatorRegConverter {
}
