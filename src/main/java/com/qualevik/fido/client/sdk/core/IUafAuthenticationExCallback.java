package com.qualevik.fido.client.sdk.core;

/** Callbacks of authenticate() with server data relay. */
public interface IUafAuthenticationExCallback extends IUafAuthenticationCallback, IServerDataAuthenticate {
}
