/*
 * Completes registration records from a single ASM Register response. For each record, it builds a
 * registration assertion from the response's assertion, scheme and extensions. It then parses the
 * base64url-decoded assertion as TLV and takes the value of the key id tag as the record's key id.
 * Every record in the collection receives the same assertion and an equal key id.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.tlv.ByteReader;
import com.qualevik.fido.client.sdk.tlv.SignAssertionParser;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.IOException;
import java.util.Collection;

/**
 * Takes an ASM's Register answer: its assertion becomes the registration assertion, and the key
 * id the assertion carries becomes the record's key id.
 */
public class AsmRegistrationFinaliser implements RegistrationFinaliser<BaseAuthenticator> {
    /**
     * One response serves all records passed to finaliseRegistrations.
     */
    private final RegisterAsmResponse response;

    public AsmRegistrationFinaliser(RegisterAsmResponse response) {
        this.response = response;
    }

    @Override
    public void finaliseRegistrations(Collection<RegistrationRecord<BaseAuthenticator>> records) throws IOException {
        for (RegistrationRecord<BaseAuthenticator> record : records) {
            AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
            assertion.assertion = response.responseData.assertion;
            assertion.assertionScheme = response.responseData.assertionScheme;
            assertion.exts = response.exts;
            record.registrationAssertion = assertion;
            // The same assertion is parsed again for each record, so the parse cost grows with the
            // number of records.
            record.keyId = new SignAssertionParser().parse(new ByteReader(UafMessageUtils.decodeBase64URL(assertion.assertion)), false)
                    .getTags().get(TagType.TAG_KEYID.id).value;
        }
    }
}
