package com.qualevik.fido.client.sdk.operation;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.AuthenticatorEntry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;

/**
 * Represents the operation to process authentication requests.
 */
public interface AuthenticationOperation extends CancellableOperation {

    /**
     * The callback used on the completion of authentication operations
     */
    interface AuthenticationCallback2 {
        /**
         * Both choice callbacks carry a requestId that identifies which request the choice or list
         * belongs to.
         */
        void onPagedAuthenticatorChosen(int requestId, AuthenticationPagedUIAuthenticator authenticator);
        void onAuthenticatorList(int requestId, AuthenticatorList<AuthenticatorEntry> authenticators);
        void onAuthenticated(Authenticator authenticator, Bundle extras);
        /**
         * Failure and cancellation arrive through separate callbacks, apart from onAuthenticated.
         */
        void onError(Error error);
        void onCancel();

        void onUserLockWarning();
    }

    /**
     * Begin the processing of an authentication operation
     *
     * @param operationContext The context associated with the operation
     * @param authenticationContext The context associated with authentication
     * @param callback The callback notified of the progress of the operation
     */
    void authenticate(AuthenticatorGroup operationContext, AuthenticationState authenticationContext, AuthenticationCallback2 callback);
}
