/*
 * Contract for a cancellable delegate that registers an authenticator group for a
 * RegistrationOperation and answers through a RegistrationCallback.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.reg.RegistrationRecord;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;

/**
 * The callback here has choice and error events but no success or cancel event.
 */
public interface RegistrationHandler extends CancellableOperation {

    interface RegistrationCallback {
        void onPagedAuthenticatorChosen(int requestId, RegistrationPagedUIAuthenticator authenticator);

        void onAuthenticatorList(int requestId, AuthenticatorList<RegistrationRecord> authenticators);
        
        void onError(Error error);
    }
    
    /**
     * A result reaches the caller only through the callback's chosen-authenticator, list or error
     * events.
     */
    void register(AuthenticatorGroup operationContext, RegistrationOperation registrationOperation, RegistrationCallback callback);
}
