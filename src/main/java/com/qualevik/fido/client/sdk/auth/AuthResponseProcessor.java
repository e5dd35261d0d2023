/*
 * Copies one ASM authentication response onto every candidate authenticator entry. For each entry
 * it then decodes and parses the assertion's TLV content, hands it to the candidate key manager
 * keyed by AAID, and records which manager the entry's authenticator belongs to. The same response
 * data is attached to all entries, so every iteration parses the same assertion bytes. The
 * AAID-to-manager binding goes through the preference-backed store, so it outlives this object.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.tlv.ByteReader;
import com.qualevik.fido.client.sdk.tlv.ParsedAssertion;
import com.qualevik.fido.client.sdk.tlv.SignAssertionParser;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmResponse;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.operation.AaidMidStore;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.PreferenceAaidMidStore;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Attaches the ASM authentication response to each authenticator entry and binds
 * the authenticator's AAID to its manager.
 */
public class AuthResponseProcessor implements AssertionStep<BaseAuthenticator> {

    private AuthenticateAsmResponse response;
    private CandidateKeyManager callback;
    private AaidMidStore store = new PreferenceAaidMidStore();

    AuthResponseProcessor(AuthenticateAsmResponse response, CandidateKeyManager callback) {
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void processAuthenticators(Collection<AuthenticatorEntry<BaseAuthenticator>> authenticators) throws IOException {
        for (AuthenticatorEntry<BaseAuthenticator> auth : authenticators) {
            AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
            assertion.assertion = response.responseData.assertion;
            assertion.assertionScheme = response.responseData.assertionScheme;
            assertion.exts = response.exts;
            auth.assertion = assertion;

            SignAssertionParser saContent = new SignAssertionParser();
            ParsedAssertion pa;
            // A fresh map is made for each entry, so applyPolicyMap receives exactly one AAID
            // entry on each call.
            Map<String, AuthenticationSignData> data = new HashMap<String, AuthenticationSignData>();
            SdkLogger.debug("Parse sign assertion: " + assertion.assertion);
            // The assertion is base64url text and is decoded to raw bytes before the TLV parser
            // reads it.
            pa = saContent.parse(new ByteReader(UafMessageUtils.decodeBase64URL(assertion.assertion)), false);

            // The key is the AAID tag's raw bytes turned into a String with the platform default
            // charset. The parsed tags must contain that tag.
            data.put(new String(pa.getTags().get(TagType.TAG_AAID.id).value),
                    new AuthenticationSignData(assertion, pa.getTags()));
            this.callback.applyPolicyMap(data);
            SdkLogger.debug("Bind ASM authenticator on auth: " + auth.registeredAuthenticator.getAuthenticator().getAuthenticator().getAaid() + " to manager: " + auth.registeredAuthenticator.getManager().getManagerName());
            // The AAID stored here comes from the registered authenticator, not from the parsed
            // assertion.
            this.store.setMid(auth.registeredAuthenticator.getAuthenticator().getAuthenticator().getAaid(), auth.registeredAuthenticator.getManager().getManagerName());
        }
    }

}
