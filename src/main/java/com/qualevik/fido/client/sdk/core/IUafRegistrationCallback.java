package com.qualevik.fido.client.sdk.core;

/** Callbacks of register(). */
public interface IUafRegistrationCallback extends IChooseAuthenticator, IExternalUafRegistrationCallback {
}
