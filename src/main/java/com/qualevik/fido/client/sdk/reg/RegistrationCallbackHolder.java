package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;

/**
 * Holds the registration waiting for an external ASM or UAF client, so the relay activity can
 * hand the answer back to it.
 */
public class RegistrationCallbackHolder {
    private static final RegistrationCallbackHolder instance = new RegistrationCallbackHolder();
    private IExternalUafRegistrationCallback callback;

    public static RegistrationCallbackHolder getInstance() {
        return instance;
    }

    public synchronized void setCallback(IExternalUafRegistrationCallback callback) {
        this.callback = callback;
    }

    public synchronized void onSuccess(String message) {
        if (callback != null) {
            callback.onUafRegistrationComplete(message);
        }
    }

    public synchronized void onError(Error error) {
        if (callback != null) {
            callback.onUafRegistrationFailed(error);
        }
    }
}
