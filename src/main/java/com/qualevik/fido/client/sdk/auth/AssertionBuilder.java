/*
 * buildAssertion writes the signed-data TLVs in a fixed order: AAID, assertion info, nonce,
 * final-challenge hash, transaction hash, key id, counters. It then wraps them under the
 * signed-data tag. encodeAssertion appends the signature and the optional extension TLV, wraps
 * everything under the auth-assertion tag, and base64url-encodes the result. Every TLV is a 2-byte
 * tag id, a 2-byte length, then the value, all written by write. Building the signed data also
 * advances and stores the sign counter, so each call consumes one counter value.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.storage.AuthenticatorStore;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.tlv.ByteReader;
import com.qualevik.fido.client.sdk.tlv.ByteUtils;
import com.qualevik.fido.client.sdk.tlv.SignAssertionParser;
import com.qualevik.fido.client.sdk.tlv.TlvField;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Builds the TLV structures of a UAF sign assertion (UAFV1_AUTH_ASSERTION): the signed data, then
 * the signature over it and the extension TLV.
 */
public class AssertionBuilder {
    private AssertionBuilder() {
    }

    /** The UAFV1_SIGNED_DATA block the authenticator signs. */
    public static byte[] buildAssertion(SdkAuthenticator authenticator, String finalChallenge, String keyId,
                                        Transaction transaction) throws IOException, NoSuchAlgorithmException {
        short algorithm = authenticator.getAuthenticator().getAuthenticationAlgorithm();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        write(data, TagType.TAG_AAID, authenticator.getAuthenticator().getAaid().getBytes());

        // The assertion info is 5 bytes: the version code in bytes 0–1, the mode in byte 2, and
        // the signature algorithm in bytes 3–4.
        byte[] info = new byte[5];
        System.arraycopy(ByteUtils.toUInt16Bytes(authenticator.getSdkAuthenticator().getVersionCode()), 0, info, 0, 2);
        // Mode 2 when the user confirmed a transaction, 1 otherwise.
        info[2] = (byte) (transaction == null ? 0x01 : 0x02);
        System.arraycopy(ByteUtils.toUInt16Bytes(algorithm), 0, info, 3, 2);
        write(data, TagType.TAG_ASSERTION_INFO, info);

        // Eight random bytes from a fresh SecureRandom, new for every assertion.
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        write(data, TagType.TAG_AUTHENTICATOR_NONCE, nonce);
        write(data, TagType.TAG_FINAL_CHALLENGE_HASH, CryptoUtils.computeSha256(algorithm, finalChallenge.getBytes()));
        // Without a transaction the tag is still written, with a zero-length value.
        byte[] transactionHash = transaction == null ? new byte[0]
                : CryptoUtils.computeSha256(algorithm, UafMessageUtils.decodeBase64URL(transaction.content));
        write(data, TagType.TAG_TRANSACTION_CONTENT_HASH, transactionHash);
        write(data, TagType.TAG_KEYID, keyId.getBytes());
        // Calling nextSignCounter here advances and persists the stored counter as a side effect
        // of building the data.
        write(data, TagType.TAG_COUNTERS, ByteUtils.toUInt32Bytes(nextSignCounter(authenticator.getAuthenticator().getAaid())));

        ByteArrayOutputStream signedData = new ByteArrayOutputStream();
        write(signedData, TagType.TAG_UAFV1_SIGNED_DATA, data.toByteArray());
        return signedData.toByteArray();
    }

    /** The assertion of the response: signed data, signature, then the extension TLV if any. */
    public static AuthenticatorSignAssertion encodeAssertion(byte[] signedData, byte[] signature, byte[] extensionTlv)
            throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // signedData is copied unchanged because it already carries its own tag and length.
        body.write(signedData);
        write(body, TagType.TAG_SIGNATURE, signature);
        if (extensionTlv != null) {
            body.write(extensionTlv);
        }
        ByteArrayOutputStream assertion = new ByteArrayOutputStream();
        write(assertion, TagType.TAG_UAFV1_AUTH_ASSERTION, body.toByteArray());

        AuthenticatorSignAssertion signAssertion = new AuthenticatorSignAssertion();
        signAssertion.assertionScheme = "UAFV1TLV";
        signAssertion.assertion = UafMessageUtils.encodeBase64URLSafeString(assertion.toByteArray());
        // The extensions the authenticator produced for this operation go with its assertion.
        TlvField aaid = new SignAssertionParser().parse(new ByteReader(signedData), false).getTags().get(TagType.TAG_AAID.id);
        if (aaid != null) {
            signAssertion.exts = SdkFacade.getDelegate().getAuthenticatorExtensions(new String(aaid.value));
        }
        return signAssertion;
    }

    /**
     * For example, a 3-byte value produces seven bytes in all: two for the tag id, two for the
     * length 3, then the three value bytes.
     */
    private static void write(ByteArrayOutputStream out, TagType tag, byte[] value) throws IOException {
        out.write(ByteUtils.toUInt16Bytes(tag.id));
        out.write(ByteUtils.toUInt16Bytes(value.length));
        out.write(value);
    }

    /** Advances and stores the authenticator's signature counter. */
    private static int nextSignCounter(String aaid) {
        AuthenticatorStore store = SdkContext.getInstance().getStore();
        AuthenticatorRecord record = store.getRecord(aaid);
        if (record == null) {
            record = new AuthenticatorRecord();
            record.setAaid(aaid);
        }
        record.setSignCounter(record.getSignCounter() + 1);
        store.updateRecord(record);
        return record.getSignCounter();
    }
}
