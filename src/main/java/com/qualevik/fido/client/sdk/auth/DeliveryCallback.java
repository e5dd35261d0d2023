/*
 * Receives the authenticator registration once a result is ready for delivery.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;

public interface DeliveryCallback {

    void deliverResult(AuthenticatorRegistration authenticatorRegistration);
}
