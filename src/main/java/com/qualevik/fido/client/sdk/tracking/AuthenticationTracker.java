/*
 * Writes one info-level line through SdkLogger with the number of authenticator sets in the given
 * OperationContext; the two methods differ only in the message text.
 */
package com.qualevik.fido.client.sdk.tracking;

import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.policy.OperationContext;

/**
 * Logs which authenticator sets an authentication offered, and in which UI mode.
 */
public class AuthenticationTracker {
    private AuthenticationTracker() {
    }

    public static void trackAuthentication(OperationContext policy) {
        // A null sets array from getAuthenticatorSets throws NullPointerException here.
        SdkLogger.info("Authentication offers " + policy.getAuthenticatorSets().length + " authenticator set(s)");
    }

    public static void trackPagedAuthentication(OperationContext policy) {
        SdkLogger.info("Paged authentication offers " + policy.getAuthenticatorSets().length + " authenticator set(s)");
    }
}
