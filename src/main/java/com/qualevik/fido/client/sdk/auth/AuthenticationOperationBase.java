package com.qualevik.fido.client.sdk.auth;

public abstract class AuthenticationOperationBase {
}
