package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;

/**
 * Told how a registration flow ended; onFinished follows once the flow has stopped.
 */
public interface OperationCallback extends IExternalUafRegistrationCallback {
    void onFinished();
}
