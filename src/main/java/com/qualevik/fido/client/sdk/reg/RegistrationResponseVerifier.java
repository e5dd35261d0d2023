/*
 * Checks an external UAF client's registration response against the requested records, filling
 * each record with its assertion and key id. For each record, every assertion in the response is
 * parsed as TLV. Its AAID tag, read as a string, is compared with the record authenticator's AAID.
 * A record left without an assertion ends the check with PROTOCOL_ERROR.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.tlv.ByteReader;
import com.qualevik.fido.client.sdk.tlv.ParsedAssertion;
import com.qualevik.fido.client.sdk.tlv.SignAssertionParser;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.tlv.TlvField;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.IOException;
import java.util.List;

/**
 * Checks an external UAF client's registration response: every authenticator asked must have
 * returned an assertion (matched by the AAID inside it), which is then kept with its key id.
 */
public class RegistrationResponseVerifier {
    private final RegistrationResponse response;

    public RegistrationResponseVerifier(RegistrationResponse response) {
        this.response = response;
    }

    public void verify(List<RegistrationRecord<BaseAuthenticator>> records) throws IOException {
        // A missing response or a missing assertion list is a protocol error before any record is
        // examined.
        if (response == null || response.assertions == null) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        for (RegistrationRecord<BaseAuthenticator> record : records) {
            String aaid = record.registeredAuthenticator.getAuthenticator().getAuthenticator().getAaid();
            for (AuthenticatorRegistrationAssertion assertion : response.assertions) {
                ParsedAssertion parsed = new SignAssertionParser().parse(new ByteReader(UafMessageUtils.decodeBase64URL(assertion.assertion)), false);
                TlvField aaidField = parsed.getTags().get(TagType.TAG_AAID.id);
                TlvField keyField = parsed.getTags().get(TagType.TAG_KEYID.id);
                // An assertion that lacks either the AAID tag or the key id tag is skipped.
                // Because the loop does not stop at a match, the last matching assertion wins.
                if (aaidField != null && keyField != null && aaid.equals(new String(aaidField.value))) {
                    record.registrationAssertion = assertion;
                    record.keyId = keyField.value;
                }
            }
            // The check relies on registrationAssertion being null before verify runs. Records
            // processed earlier keep their filled values when a later record throws.
            if (record.registrationAssertion == null) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
        }
    }
}
