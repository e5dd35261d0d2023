/*
 * Adapts whichever authentication callback the app passed in to one object that implements the
 * extended callback, the attempt-failure listener and the lock-warning listener. Each constructor
 * stores the object under the base interface type. The core calls forward unchanged. The optional
 * calls check the object's runtime type with instanceof, and a call the object cannot take is
 * dropped, turned into an ADoS compatibility error, or turned into a backup-authenticator failure.
 */
package com.qualevik.fido.client.sdk.operation;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IAuthenticationListener;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticate;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;
import com.qualevik.fido.client.sdk.core.IUserLockWarningListener;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

/**
 * One face for the three kinds of authentication callback the app may pass: the calls a kind
 * lacks are answered as that kind's contract implies.
 */
public class CallbackWrapper implements IUafAuthenticationExCallback, IAuthenticationListener, IUserLockWarningListener {
    /**
     * The chooser, paged UI, account and transaction calls compile against this base type, so the
     * base interface itself declares them and every kind of callback must answer them.
     */
    private final IUafAuthenticationCallback callback;

    /**
     * The three constructors differ only in the static type they accept; every later branch
     * depends on the object's runtime type, not on which constructor was used.
     */
    public CallbackWrapper(AuthenticationCallback callback) {
        this.callback = callback;
    }

    public CallbackWrapper(IUafAuthenticationCallback callback) {
        this.callback = callback;
    }

    public CallbackWrapper(IUafAuthenticationExCallback callback) {
        this.callback = callback;
    }

    @Override
    public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback chooseCallback) {
        callback.chooseAuthenticator(authenticators, chooseCallback);
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
        callback.onPagedUIAuthenticatorsReady(authenticators);
    }

    @Override
    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback chooseCallback) {
        callback.chooseAccount(accounts, chooseCallback);
    }

    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback displayCallback) {
        callback.displayTransaction(transaction, displayCallback);
    }

    @Override
    public void onUafAuthenticationComplete(String response) {
        callback.onUafAuthenticationComplete(response);
    }

    @Override
    public void onUafAuthenticationFailed(Error error) {
        callback.onUafAuthenticationFailed(error);
    }

    /** Only callbacks with server data relay can carry ADoS data. */
    @Override
    public void onServerData(String message, IServerDataAuthenticateCallback serverCallback) {
        // Throws instead of reporting through onUafAuthenticationFailed, so the failure unwinds to
        // whoever called onServerData.
        if (!(callback instanceof IServerDataAuthenticate)) {
            throw new UafProcessingException(Error.ADOS_COMPATIBILITY_ERROR);
        }
        ((IServerDataAuthenticate) callback).onServerData(message, serverCallback);
    }

    @Override
    public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle info) {
        // Optional listener: a callback without it never hears about the failed attempt.
        if (callback instanceof IAuthenticationListener) {
            ((IAuthenticationListener) callback).onAuthenticationAttemptFailed(authenticator, info);
        }
    }

    @Override
    public void onUserLockWarning() {
        // Optional as well: callbacks without the lock-warning interface get nothing.
        if (callback instanceof IUserLockWarningListener) {
            ((IUserLockWarningListener) callback).onUserLockWarning();
        }
    }

    /** A callback without the backup choice gets the failure that names the backup authenticator. */
    public void onChooseBackupAuthenticator(BackupAuthenticatorInfo info) {
        // For example, a plain IUafAuthenticationCallback gets onUafAuthenticationFailed with
        // BACKUP_AUTHENTICATOR_CHOSEN and info.getAuthenticator(). info is dereferenced on that
        // path, so it must not be null.
        if (callback instanceof AuthenticationCallback) {
            ((AuthenticationCallback) callback).onChooseBackupAuthenticator(info);
        } else {
            callback.onUafAuthenticationFailed(new Error(Error.BACKUP_AUTHENTICATOR_CHOSEN, info.getAuthenticator()));
        }
    }
}
