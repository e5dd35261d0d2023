package com.qualevik.fido.client.sdk.operation;

import java.util.List;

/**
 * Wrapper class for grouping candidate authenticators.
 *
 * @param <T> authenticator type.
 */
public class AuthenticatorList<T extends OperationBase> {

    private List<T> authenticators;

    /**
     * Keeps the given list itself, so later changes by either side are shared.
     */
    public AuthenticatorList(List<T> authenticators) {
        this.authenticators = authenticators;
    }

    public List<T> getAuthenticators() {
        return authenticators;
    }
}
