/*
 * Picks the authentication handler for a request from the SDK's configured authenticator choice UI
 * and the request's policy.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class AuthenticationSessionFactory {

    /**
     * Standard always gets the plain handler; PagedMultipleChoice gets the paged session only if
     * some criterion names both an AAID and key IDs; every other case gets AuthenticationSession.
     */
    public static CancellableAuthentication create(AuthenticationRequest request) {

        if (SdkContext.getInstance().getAuthenticatorChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
            return new AuthenticationHandler();
        } else if (SdkContext.getInstance().getAuthenticatorChoiceUI() == IFidoSdk.AuthenticatorChoiceUI.PagedMultipleChoice &&
                hasAaidAndKeyIds(request)) {
            return new PagedAuthenticationSession();
        }

        return new AuthenticationSession();
    }

    /**
     * Returns true as soon as any accepted criterion has both aaid and keyIDs set; an empty
     * accepted policy gives false.
     */
    private static boolean hasAaidAndKeyIds(AuthenticationRequest request) {

        MatchCriteria[][] accepted = request.policy.accepted;

        for (MatchCriteria[] next : accepted) {
            for (MatchCriteria nextCriteria : next) {
                if (nextCriteria.aaid != null && nextCriteria.keyIDs != null) {
                    return true;
                }
            }
        }

        return false;
    }
}
