package com.qualevik.fido.client.sdk.core;

public abstract class AuthenticationCallback {
}
