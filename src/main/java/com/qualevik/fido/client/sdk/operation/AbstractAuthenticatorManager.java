/*
 * Keeps a manager's authenticators in a map keyed by AAID. Registration, deregistration and
 * authentication each run on a fresh delegate supplied by the subclass. The most recently started
 * delegate is remembered, and cancellation and error responses are routed to it, so they act on
 * whichever operation started last.
 */
package com.qualevik.fido.client.sdk.operation;

import com.qualevik.fido.client.sdk.auth.DeliveryCallback;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAuthenticatorManager<T extends BaseAuthenticator> implements AuthenticatorRegistration {

    /**
     * Registering a second authenticator with the same AAID replaces the first.
     */
    private Map<String, RegisteredAuthenticator<T>> managedAuthenticators = new HashMap<>();
    private CancellableOperation delegate;

    protected abstract RegistrationHandler createRegistrationDelegate();

    protected abstract DeregistrationOperation createDeregistrationDelegate();

    protected abstract AuthenticationOperation createAuthenticationDelegate();

    @Override
    public RegisteredAuthenticator<T> getAuthenticator(String aaid) {
        return managedAuthenticators.get(aaid);
    }

    @Override
    public void registerAuthenticator(RegisteredAuthenticator authenticator) {
        managedAuthenticators.put(authenticator.getAuthenticator().getAuthenticator().getAaid(), authenticator);
    }

    @Override
    public void startRegistration(AuthenticatorGroup group, RegistrationOperation registrationRequest,
            RegistrationHandler.RegistrationCallback sender) {
        RegistrationHandler registration = createRegistrationDelegate();
        // The delegate is stored before register runs, so a cancel or error arriving during
        // registration reaches it.
        delegate = registration;
        registration.register(group, registrationRequest, sender);
    }

    @Override
    public void startDeregistration(DeregistrationContext context, DeregistrationOperation.DeregistrationCallback callback) {
        DeregistrationOperation deregistration = createDeregistrationDelegate();
        // The deregistration delegate must also implement DeliveryCallback, and it receives this
        // manager before deregister runs.
        delegate = deregistration;
        ((DeliveryCallback)deregistration).deliverResult(this);
        deregistration.deregister(context, callback);
    }

    @Override
    public void startAuthentication(AuthenticatorGroup group, AuthenticationState state, AuthenticationOperation.AuthenticationCallback2 callback) {
        AuthenticationOperation authentication = createAuthenticationDelegate();
        delegate = authentication;
        authentication.authenticate(group, state, callback);
    }

    @Override
    public RegisteredAuthenticator<T>[] getAllAuthenticators() {
        // Array order follows the HashMap and is not defined.
        return managedAuthenticators.values().toArray(new RegisteredAuthenticator[managedAuthenticators.size()]);
    }

    @Override
    public void cancelAuthenticationUI() {
        if (delegate != null) {
            delegate.cancelAuthenticationUI();
        }
    }

    @Override
    public void onError(int requestCode, String uafMessage, CancellableOperation.ErrorCallback errorCallback) {
        // With no operation started yet, the error callback is called with null.
        if (delegate != null) {
            delegate.handleResponse(requestCode, uafMessage, errorCallback);
        } else {
            errorCallback.onError(null);
        }
    }
}
