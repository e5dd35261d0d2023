/*
 * Wraps one authenticator as a page of an authentication. The constructor passes the metadata,
 * authenticator, options, listener and group up to PagedUIAuthenticator and keeps the candidate
 * key entries itself. getFragment hands those keys to the authenticator's getCaptureFragment,
 * together with the inherited options and listener. A FragmentInitializationException becomes
 * errorFragment's result instead of reaching the caller.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;

/**
 * Paged-UI page of an authentication: the authenticator's capture fragment for the candidate keys.
 */
public class AuthenticationPagedUIAuthenticator extends PagedUIAuthenticator {

    /**
     * The array reference is kept as given, and every getFragment call passes it on unchanged.
     */
    private final com.qualevik.sdk.authenticator.Authenticator.KeyEntry[] keys;

    public AuthenticationPagedUIAuthenticator(Authenticator metadata,
                                              com.qualevik.sdk.authenticator.Authenticator authen,
                                              Bundle options,
                                              com.qualevik.sdk.authenticator.Authenticator.AuthenticatorListener authenticatorListener,
                                              AuthenticatorGroup callback,
                                              com.qualevik.sdk.authenticator.Authenticator.KeyEntry[] keys) {
        super(metadata, authen, options, authenticatorListener, callback);
        this.keys = keys;
    }

    /** The authenticator's capture screen, or the error screen when it cannot start (locked, no keys). */
    @Override
    public Fragment getFragment() {
        try {
            return authenticator.getCaptureFragment(keys, options, authenticatorListener);
        } catch (FragmentInitializationException e) {
            // Catching here means a caller of getFragment receives errorFragment's result rather
            // than a checked exception it must handle.
            return errorFragment(e);
        }
    }
}
