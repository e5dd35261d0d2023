/*
 * Remaining-attempts counter; AuthenticationOperation decrements it per result and warns at one.
 */
package com.qualevik.fido.client.sdk.auth;

public interface AttemptCounter {

    int getRemaining();

    void decrement();
}
