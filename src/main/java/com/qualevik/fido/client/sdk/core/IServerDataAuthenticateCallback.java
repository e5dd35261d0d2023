package com.qualevik.fido.client.sdk.core;

/** The app returns the server answer to data the SDK sent. */
public interface IServerDataAuthenticateCallback {
    void onServerAuthenticateComplete(String message, short statusCode);
}
