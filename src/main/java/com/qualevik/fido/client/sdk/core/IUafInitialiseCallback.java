/*
 * Reports whether initialisation completed, or failed with an error code and message.
 */
package com.qualevik.fido.client.sdk.core;

/** Result of initialise(). */
public interface IUafInitialiseCallback {
    void onUafInitialiseComplete();

    void onUafInitialiseFailed(int errorCode, String errorMessage);
}
