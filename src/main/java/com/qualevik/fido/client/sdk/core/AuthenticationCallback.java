/*
 * Combines the authentication, attempt-failure and lock-warning callbacks in one abstract class.
 * onUserLockWarning does nothing unless a subclass overrides it.
 */
package com.qualevik.fido.client.sdk.core;

/** Full set of authentication callbacks. */
public abstract class AuthenticationCallback
        implements IUafAuthenticationExCallback, IAuthenticationListener, IUserLockWarningListener {

    public abstract void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo);

    @Override
    public void onUserLockWarning() {
    }
}
