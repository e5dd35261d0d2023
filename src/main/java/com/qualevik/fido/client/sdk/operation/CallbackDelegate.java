/*
 * Fans the separate client callback interfaces out of a single application callback object, so the
 * SDK can hold one object and call its choosing, registration and server-data hooks. Which hooks
 * are live depends on the constructor used. Each forwarding method does nothing when its target is
 * null.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticator;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticate;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

/**
 * Wraps a single object containing multiple callbacks.
 *
 */
public class CallbackDelegate implements
        IChooseAuthenticator,
        IExternalUafRegistrationCallback,
        IServerDataAuthenticate {

    private IChooseAuthenticator chooseCallback;
    private IExternalUafRegistrationCallback registrationCallback;
    private IServerDataAuthenticate serverDataCallback;
    
    /**
     * The plain registration callback fills only the chooser and registration targets.
     * serverDataCallback stays null, so onServerData is dropped. Passing null leaves every target
     * null and turns every method into a no-op.
     */
    public CallbackDelegate(IUafRegistrationCallback callback) {
        chooseCallback = callback;
        registrationCallback = callback;
    }
    
    /**
     * The extended callback is used for all three targets, so it also receives server data.
     */
    public CallbackDelegate(IUafRegistrationExCallback callback) {
        chooseCallback = callback;
        registrationCallback = callback;
        serverDataCallback = callback;
    }

    /* (non-Javadoc)
     * @see com.qualevik.fido.client.sdk.core.IChooseAuthenticator#chooseAuthenticator(com.qualevik.fido.client.sdk.model.Authenticator[][], com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback)
     */
    @Override
    public void chooseAuthenticator(Authenticator[][] authenticators,
            IChooseAuthenticatorCallback callback) {

        // Without a chooser, the callback argument is not invoked from here.
        if(chooseCallback!=null) {
            chooseCallback.chooseAuthenticator(authenticators, callback);
        }
    }

    /* (non-Javadoc)
     * @see com.qualevik.fido.client.sdk.core.IChooseAuthenticator#onPagedUIAuthenticatorsReady(com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators)
     */
    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
        if(chooseCallback!=null) {
            chooseCallback.onPagedUIAuthenticatorsReady(pagedUIAuthenticators);
        }
    }

    /**
     * Forwards server data to the wrapped callback, if any.
     *
     * @param signedAssertion the message data structure that needs to be sent to
     * the UAF server
     * @param callback callback that should be notified of further processing
     *
     */
    @Override
	public void onServerData(String signedAssertion, IServerDataAuthenticateCallback callback) {
        // Without an extended callback, the signed assertion is not passed on and the callback
        // argument is never called here.
        if (serverDataCallback != null) {
            serverDataCallback.onServerData(signedAssertion, callback);
        }
    }

    /* (non-Javadoc)
     * @see com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback#onUafRegistrationComplete(java.lang.String)
     */
    @Override
    public void onUafRegistrationComplete(String uafMessageResult) {
        // Completion and failure share one target, which both constructors set. Only a null
        // constructor argument leaves it null.
        if (registrationCallback != null) {
            registrationCallback.onUafRegistrationComplete(uafMessageResult);
        }
    }

    /* (non-Javadoc)
     * @see com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback#onUafRegistrationFailed(com.qualevik.fido.client.sdk.core.Error)
     */
    @Override
    public void onUafRegistrationFailed(com.qualevik.fido.client.sdk.core.Error error) {
        if (registrationCallback != null) {
            registrationCallback.onUafRegistrationFailed(error);
        }
    }

}
