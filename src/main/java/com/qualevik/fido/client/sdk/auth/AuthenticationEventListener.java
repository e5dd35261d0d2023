package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.IAuthenticationListener;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUserLockWarningListener;

/**
 * Internal interface to handle events while authentication is in progress.
 */
public interface AuthenticationEventListener
        extends IAuthenticationListener, IExternalUafAuthenticationCallback, IUserLockWarningListener {

    /**
     * The authentication operation has finished.
     */
    public void onAuthenticationFinished();
}
