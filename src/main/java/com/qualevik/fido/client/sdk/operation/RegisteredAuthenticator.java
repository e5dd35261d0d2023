package com.qualevik.fido.client.sdk.operation;

/**
 * Object providing mapping between an active authenticator and the manager
 * that contains it.
 *
 */
public class RegisteredAuthenticator<T extends BaseAuthenticator> {

    /**
     * Authenticator manager providing access for the given authenticator
     */
    private AuthenticatorRegistration manager;

    /**
     * Active authenticator.
     */
    private T authenticator;

    public RegisteredAuthenticator(AuthenticatorRegistration manager, T authenticator) {
        this.manager = manager;
        this.authenticator = authenticator;
    }

    public T getAuthenticator() {
        return authenticator;
    }

    /**
     * The authenticator is fixed at construction; only the manager can be rebound afterwards.
     */
    public void setManager(AuthenticatorRegistration manager) {
        this.manager = manager;
    }

    public AuthenticatorRegistration getManager() {
        return manager;
    }
}
