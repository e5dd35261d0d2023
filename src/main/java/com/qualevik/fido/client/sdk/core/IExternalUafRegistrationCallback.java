/*
 * Reports a registration's outcome either as a response string or as an Error.
 */
package com.qualevik.fido.client.sdk.core;

/** End of a registration. */
public interface IExternalUafRegistrationCallback {
    void onUafRegistrationComplete(String response);

    void onUafRegistrationFailed(Error error);
}
