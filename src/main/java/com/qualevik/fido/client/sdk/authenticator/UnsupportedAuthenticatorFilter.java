package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Lists the SDK's authenticators other than the given AAIDs.
 */
public interface UnsupportedAuthenticatorFilter {
    Authenticator[] filterAuthenticators(String[] exclude);
}
