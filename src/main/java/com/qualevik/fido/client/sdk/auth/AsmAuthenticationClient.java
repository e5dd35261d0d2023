package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;

/**
 * Authentication with the authenticators of an external ASM or UAF client. No relay screen for
 * an external authentication exists in this SDK, so such a group reports that its app cannot be
 * reached.
 */
public class AsmAuthenticationClient extends AuthenticationOperationBase<BaseAuthenticator> {
    @Override
    public void begin(AuthenticatorGroup group, AuthenticationState state, AuthenticationCallback2 callback) {
        super.begin(group, state, callback);
        SdkLogger.error("Authentication through an external ASM or UAF client is not available: " + group);
        callback.onError(Error.FIDO_UAF_CLIENT_NOT_FOUND);
    }
}
