/*
 * Base for one page of a paged capture UI. It holds an authenticator's metadata, the SDK
 * authenticator that builds the capture fragment, its options, listener and group callback.
 * Subclasses build the page in getFragment, and errorFragment lets them turn a
 * FragmentInitializationException into an ErrorFragment carrying the exception's code, message and
 * unlock time.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;

public abstract class PagedUIAuthenticator {

    /**
     * These fields are package-private, so subclasses in this package read them directly; the
     * constructor stores every argument as given.
     */
    Authenticator metadata;
    com.qualevik.sdk.authenticator.Authenticator authenticator;
    Bundle options;
    com.qualevik.sdk.authenticator.Authenticator.AuthenticatorListener authenticatorListener;
    AuthenticatorGroup callback;

    public PagedUIAuthenticator(Authenticator metadata,
                                com.qualevik.sdk.authenticator.Authenticator authen,
                                Bundle options,
                                com.qualevik.sdk.authenticator.Authenticator.AuthenticatorListener authenticatorListener,
                                AuthenticatorGroup callback) {
        this.metadata = metadata;
        this.authenticator = authen;
        this.options = options;
        this.authenticatorListener = authenticatorListener;
        this.callback = callback;
    }

    public abstract Fragment getFragment();

    /** The error screen shown when the capture screen cannot start (locked, no keys). */
    protected Fragment errorFragment(com.qualevik.sdk.authenticator.exception.FragmentInitializationException e) {
        Bundle args = new Bundle();
        args.putInt(ErrorFragment.EXTRA_CODE, e.getCode());
        args.putString(ErrorFragment.EXTRA_MESSAGE, e.getMessage());
        // Narrowed to int because ErrorFragment reads this key with getInt.
        args.putInt(ErrorFragment.EXTRA_SECONDS_UNTIL_UNLOCKED, (int) e.getSecondsRemaining());
        ErrorFragment error = new ErrorFragment();
        error.setArguments(args);
        return error;
    }

    public Authenticator getMetadata() {
        return metadata;
    }
}
