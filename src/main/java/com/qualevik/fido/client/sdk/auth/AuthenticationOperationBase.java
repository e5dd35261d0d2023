/*
 * Keeps the per-operation state (the state object, the callback and the candidate list), which
 * subclasses read through protected getters. authenticate just delegates to begin, which stores
 * the group and rebuilds one entry per AAID, filled with the registered authenticator found for
 * it. A subclass that overrides begin must call it first, since the getters return null or an
 * empty list before it runs.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.operation.AbstractAuthenticatorHelper;
import com.qualevik.fido.client.sdk.operation.AuthenticationOperation;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;

import java.util.ArrayList;
import java.util.List;

/**
 * Authentication with the authenticators of one group: one candidate entry per AAID of the group,
 * results reported to the callback of the session.
 */
public abstract class AuthenticationOperationBase<T extends BaseAuthenticator> extends AbstractAuthenticatorHelper
        implements AuthenticationOperation {

    private AuthenticationState context;
    private AuthenticationCallback2 listener;
    private final List<AuthenticatorEntry<T>> candidates = new ArrayList<>();

    @Override
    public void authenticate(AuthenticatorGroup group, AuthenticationState state, AuthenticationCallback2 callback) {
        begin(group, state, callback);
    }

    @SuppressWarnings("unchecked")
    public void begin(AuthenticatorGroup group, AuthenticationState state, AuthenticationCallback2 callback) {
        setGroup(group);
        this.context = state;
        this.listener = callback;
        // Cleared so a reused instance keeps no entries from an earlier group. New entries follow
        // the order of group.getAaids().
        candidates.clear();
        for (String aaid : group.getAaids()) {
            AuthenticatorEntry<T> entry = new AuthenticatorEntry<>();
            // Only the registered authenticator is filled in here; the entry's assertion field
            // stays null until a subclass processes an answer.
            entry.registeredAuthenticator = findRegisteredAuthenticator(group, aaid);
            candidates.add(entry);
        }
    }

    protected AuthenticationState getContext() {
        return context;
    }

    protected AuthenticationCallback2 getListener() {
        return listener;
    }

    protected AuthenticatorGroup getAuthentication() {
        return getGroup();
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in later reads.
     */
    protected List<AuthenticatorEntry<T>> getCandidates() {
        return candidates;
    }
}
