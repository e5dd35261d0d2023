package com.qualevik.fido.client.sdk.core;

/** Told once the location service delivers fixes. */
public interface ILocationListener {
    void onLocationServiceLive();
}
