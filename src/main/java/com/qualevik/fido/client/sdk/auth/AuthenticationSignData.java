/*
 * Pairs one sign assertion with a map of TLV fields keyed by integer.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.tlv.TlvField;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;

import java.util.Map;

public class AuthenticationSignData {

    private AuthenticatorSignAssertion signAssertion;
    private Map<Integer, TlvField> keys;

    /**
     * Package-private, so only this package creates it; both references are stored as given.
     */
    AuthenticationSignData(AuthenticatorSignAssertion signAssertion, Map<Integer, TlvField> keys) {
        this.signAssertion = signAssertion;
        this.keys = keys;
    }

    public AuthenticatorSignAssertion getSignAssertion() {
        return signAssertion;
    }

    public Map<Integer, TlvField> getKeys() {
        return keys;
    }

}
