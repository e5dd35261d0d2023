package com.qualevik.fido.client.sdk.policy;

import com.qualevik.fido.client.sdk.auth.AuthenticationSignData;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of matching the authenticators against a policy: the authenticator sets the request
 * accepts, for the app id and authenticator filter of the operation.
 */
public class OperationContext {
    private Authenticator[][] authenticatorSets;
    final String appId;
    final IFidoSdk.AuthenticatorFilter filter;
    final String userName;

    OperationContext(Authenticator[][] authenticatorSets, String appId, IFidoSdk.AuthenticatorFilter filter, String userName) {
        this.authenticatorSets = authenticatorSets;
        this.appId = appId;
        this.filter = filter;
        this.userName = userName;
    }

    public Authenticator[][] getAuthenticatorSets() {
        return authenticatorSets;
    }

    void setAuthenticatorSets(Authenticator[][] authenticatorSets) {
        this.authenticatorSets = authenticatorSets;
    }

    /** Every authenticator of the sets, each once. */
    public Authenticator[] getAuthenticators() {
        List<Authenticator> all = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Authenticator[] set : authenticatorSets) {
            for (Authenticator authenticator : set) {
                if (!seen.contains(authenticator.getAaid())) {
                    seen.add(authenticator.getAaid());
                    all.add(authenticator);
                }
            }
        }
        return all.toArray(new Authenticator[0]);
    }

    /** One entry per AAID of the chosen set; the sign data arrives with each result. */
    public Map<String, AuthenticationSignData> createPolicyMap(Authenticator[] set) {
        Map<String, AuthenticationSignData> map = new LinkedHashMap<>();
        for (Authenticator authenticator : set) {
            map.put(authenticator.getAaid(), null);
        }
        return map;
    }
}
