package com.qualevik.fido.client.sdk.core;

/** Callbacks of register() with server data relay. */
public interface IUafRegistrationExCallback extends IUafRegistrationCallback, IServerDataAuthenticate {
}
