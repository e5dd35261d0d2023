/*
 * Contract that each authenticator manager implements. It has a protocol family with a priority, a
 * name, and a per-AAID lookup of the authenticators it holds. It also has entry points that start
 * registration, deregistration and authentication, each reporting through the callback passed in.
 * onError hands a request code and UAF message to an error callback for the manager to turn into a
 * result.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;

/**
 * An authenticator manager: it holds a family of authenticators and runs registration,
 * authentication and deregistration with them.
 */
public interface AuthenticatorRegistration extends IUafCancellableClientOperation {

    /** Authenticator families; a lower priority is run first. */
    enum AuthenticatorType {
        /**
         * Embedded gets 0 and UafClient 3; the numbers follow declaration order, so sorting by
         * getPriority puts embedded authenticators before external ones.
         */
        Embedded(0), ADoS(1), AsmWithIntentInterface(2), UafClient(3);

        private final int priority;

        AuthenticatorType(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    AuthenticatorType getProtocolFamily();

    String getManagerName();

    /**
     * AuthenticatorRegistry.getManager treats any non-null result as "this manager holds the
     * AAID", so a manager must return null for AAIDs it does not hold.
     */
    RegisteredAuthenticator getAuthenticator(String aaid);

    void registerAuthenticator(RegisteredAuthenticator authenticator);

    RegisteredAuthenticator[] getAllAuthenticators();

    void startRegistration(AuthenticatorGroup group, RegistrationOperation registrationRequest,
                           RegistrationHandler.RegistrationCallback sender);

    void startDeregistration(DeregistrationContext context, DeregistrationOperation.DeregistrationCallback callback);

    void startAuthentication(AuthenticatorGroup group, AuthenticationState state,
                             AuthenticationOperation.AuthenticationCallback2 callback);

    void onError(int requestCode, String uafMessage, CancellableOperation.ErrorCallback errorCallback);
}
