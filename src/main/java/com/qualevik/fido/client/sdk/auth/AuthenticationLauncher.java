/*
 * Entry points that start authentication for an app ID, with an options bundle and an
 * authenticator filter. The three overloads take the same first three arguments and differ only in
 * the callback type that reports the outcome: AuthenticationCallback, IUafAuthenticationCallback
 * or IUafAuthenticationExCallback.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;

public interface AuthenticationLauncher {

    void authenticate(final String appId,
                      final Bundle options,
                      final IFidoSdk.AuthenticatorFilter customAuthenticatorInfo,
                      final AuthenticationCallback authenticationCallback);

    void authenticate(final String appId,
                      final Bundle options,
                      final IFidoSdk.AuthenticatorFilter customAuthenticatorInfo,
                      final IUafAuthenticationCallback authenticationCallback);

    void authenticate(final String appId,
                      final Bundle options,
                      final IFidoSdk.AuthenticatorFilter customAuthenticatorInfo,
                      final IUafAuthenticationExCallback authenticationCallback);
}
