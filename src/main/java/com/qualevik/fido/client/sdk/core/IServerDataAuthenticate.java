package com.qualevik.fido.client.sdk.core;

/** The app relays data (ADoS capture) to the server. */
public interface IServerDataAuthenticate {
    void onServerData(String message, IServerDataAuthenticateCallback callback);
}
