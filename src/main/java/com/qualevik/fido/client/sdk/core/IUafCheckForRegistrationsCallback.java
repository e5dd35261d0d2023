/*
 * Success reports whether registrations exist as a single boolean; failure gives an int code and a
 * message.
 */
package com.qualevik.fido.client.sdk.core;

/** Result of checkForRegistrations(). */
public interface IUafCheckForRegistrationsCallback {
    void onUafCheckForRegistrationsComplete(boolean registered);

    void onUafCheckForRegistrationsFailed(int errorCode, String errorMessage);
}
