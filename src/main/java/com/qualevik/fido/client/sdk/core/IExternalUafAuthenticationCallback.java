/*
 * Reports an authentication's outcome either as a response string or as an Error object.
 */
package com.qualevik.fido.client.sdk.core;

/** End of an authentication. */
public interface IExternalUafAuthenticationCallback {
    void onUafAuthenticationComplete(String response);

    void onUafAuthenticationFailed(Error error);
}
