package com.qualevik.fido.client.sdk.dereg;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;

public interface Deregistrar {
    /**
     * Deregistration of registered keys
     * @param registeredAppId app ID the keys were registered under, or null for the application's facet ID
     * @param registeredKeyId keyID of the UAF key to deregister, or null for all keys of the app ID
     */
    void deregister(String registeredAppId, String registeredKeyId, @NonNull IUafDeregistrationCallback callback);

    /**
     * In DeregistrationManager this overload runs a hard reset over every stored record, not a
     * single facet ID.
     */
    void deregister(@NonNull IUafDeregistrationCallback callback);
}
