/*
 * Builds the byte-level registration assertion for an authenticator in a tag-length-value layout
 * and wraps it in the response model. buildKrd is called first. It assembles the key registration
 * data from the AAID, a 7-byte assertion info block, a digest of the app ID, the key ID, counters
 * read from and written back to the authenticator store, the public key and any extension TLV from
 * the delegate. The caller signs those KRD bytes and passes both to buildAssertion, which appends
 * a surrogate or full attestation block and base64url-encodes the whole. algorithmCode and
 * publicKeyEncoding branch on the same key type and encoding values, so a case added to one needs
 * the matching case in the other.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.tlv.ByteUtils;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class AssertionEncoder {

    /**
     * Writes the outer assertion tag, then a length, then the KRD plus the attestation block. With
     * 2-byte tags and lengths, a 100-byte KRD and a 64-byte signature with no certificates give an
     * attestation part of 100 + 2 + 2 + 68 = 172 bytes, so the assertion is 176 bytes before
     * base64url encoding.
     */
    public static AuthenticatorRegistrationAssertion buildAssertion(
        byte[] krd,
        byte[] signature,
        byte[][] attestationCertificates,
        Extension[] extensions
    ) throws IOException {

        ByteArrayOutputStream assertion = new ByteArrayOutputStream();

        //Tag
        assertion.write(ByteUtils.toUInt16Bytes(TagType.TAG_UAFV1_REG_ASSERTION.id));
        // The length written next covers the KRD and the attestation block together, because both
        // sit inside the outer tag.
        byte[] attestation = attestation(krd, signature, attestationCertificates);
        assertion.write(ByteUtils.toUInt16Bytes(attestation.length));
        assertion.write(attestation);

        AuthenticatorRegistrationAssertion registrationAssertion = new AuthenticatorRegistrationAssertion();
        // The assertion is carried as base64url text, labelled with the UAFV1TLV scheme, and the
        // caller's extensions are attached as given.
        String microAssertion = UafMessageUtils.encodeBase64URLSafeString(assertion.toByteArray());
        registrationAssertion.assertion = microAssertion;

        registrationAssertion.assertionScheme = "UAFV1TLV";
        registrationAssertion.exts = extensions;
        return registrationAssertion;
    }

    /**
     * Returns 8 bytes, with the sign counter in bytes 0 to 3 and the registration counter in bytes
     * 4 to 7, after incrementing both stored values by one and persisting them. Each call advances
     * the counters, so building a KRD twice for the same AAID stores two increments. For a record
     * holding regCounter 2 and signCounter 5, the bytes carry 6 then 3 and the record is saved
     * with those values.
     */
    private static byte[] counterBytes( com.qualevik.fido.client.sdk.operation.SdkAuthenticator sdkAuthenticator) {

        boolean newRecord = false;
        byte[] buffer = new byte[8];

        com.qualevik.fido.client.sdk.storage.AuthenticatorStore store = com.qualevik.fido.client.sdk.core.errors.SdkContext.getInstance().getStore();
        com.qualevik.fido.client.sdk.storage.AuthenticatorRecord authenticatorRecord = store.getRecord(sdkAuthenticator.getAuthenticator().getAaid());
        // With no record for this AAID, a new one is created holding only the AAID, and below it
        // is added rather than updated.
        if(authenticatorRecord == null) {
            newRecord = true;
            authenticatorRecord = new com.qualevik.fido.client.sdk.storage.AuthenticatorRecord();
            authenticatorRecord.setAaid(sdkAuthenticator.getAuthenticator().getAaid());
        }

        int regCounter = authenticatorRecord.getRegCounter();
        regCounter++;
        int signCounter = authenticatorRecord.getSignCounter();
        signCounter++;

        System.arraycopy(ByteUtils.toUInt32Bytes(signCounter), 0, buffer, 0, 4);
        System.arraycopy(ByteUtils.toUInt32Bytes(regCounter), 0, buffer, 4, 4);

        authenticatorRecord.setRegCounter(regCounter);
        authenticatorRecord.setSignCounter(signCounter);
        if(newRecord) {
            store.addRecord(authenticatorRecord);
        }else{
            store.updateRecord(authenticatorRecord);
        }

        return buffer;
    }

    /**
     * The digest is computed by CryptoUtils over the app ID bytes in the platform default charset,
     * with the authenticator's authentication algorithm also passed in.
     */
    private static byte[] finalChallengeHash(com.qualevik.fido.client.sdk.operation.SdkAuthenticator sdkAuthenticator, String appId) throws NoSuchAlgorithmException {

        return CryptoUtils.computeSha256(sdkAuthenticator.getAuthenticator().getAuthenticationAlgorithm(), appId.getBytes());
    }

    /**
     * Produces the public key bytes placed in the KRD. The key type is the value returned by
     * getErrorCode() and the encoding is the value from getRetriesRemaining() on the inner
     * authenticator. Only EC or RSA with X.509 are accepted, and anything else throws
     * RuntimeException. These cases mirror algorithmCode, whose result is written into assertion
     * info.
     */
    private static byte[] publicKeyEncoding(com.qualevik.fido.client.sdk.operation.SdkAuthenticator sdkAuthenticator, String keyId, String keyStoreType)
        throws SecurityFactoryException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {

        String keyType = sdkAuthenticator.getSdkAuthenticator().getErrorCode();

        switch (keyType) {
            case "EC":
                String keyEncoding = sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining();
                switch (keyEncoding) {
                    case "X.509":
                        // EC keys are returned exactly as getPublicKeyForUser gives them.
                        return sdkAuthenticator.getSdkAuthenticator().getPublicKeyForUser(keyId, keyStoreType);
                    default:
                        throw new RuntimeException(
                                "Unexpected internal authenticator public key encoding: " +
                                        sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining());
                }
            case "RSA":
                keyEncoding = sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining();
                switch (keyEncoding) {
                    case "X.509":
                        byte[] encodedKey = sdkAuthenticator.getSdkAuthenticator().getPublicKeyForUser(keyId, keyStoreType);
                        // RSA keys are parsed from their X.509 SubjectPublicKeyInfo form and
                        // re-encoded as a DER structure holding only the modulus and public
                        // exponent. Bytes that do not parse as an RSA key make generatePublic
                        // throw InvalidKeySpecException.
                        X509EncodedKeySpec ks = new X509EncodedKeySpec(encodedKey);
                        KeyFactory factory = KeyFactory.getInstance("RSA");
                        RSAPublicKey rsaPublicKey = (RSAPublicKey) factory.generatePublic(ks);
                        com.qualevik.fido.client.sdk.asn1.der.rsa.RsaPublicKeyStructure publicKey = new com.qualevik.fido.client.sdk.asn1.der.rsa.RsaPublicKeyStructure(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
                        return publicKey.getEncoded("DER");
                    default:
                        throw new RuntimeException(
                                "Unexpected internal authenticator public key encoding: " +
                                        sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining());
                }
            default:
                throw new RuntimeException(
                        "Unexpected internal authenticator public key type: " +
                                sdkAuthenticator.getSdkAuthenticator().getErrorCode());
        }
    }

    /**
     * Wraps authenticatorData in the KRD tag and its length. Each call persists new counter values
     * through counterBytes, so it runs once per registration. The returned bytes are what the
     * caller signs and then passes to buildAssertion.
     */
    public static byte[] buildKrd(
            com.qualevik.fido.client.sdk.operation.SdkAuthenticator sdkAuthenticator,
            String appId, String keyId, String keyStoreType)
        throws SecurityFactoryException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {

        ByteArrayOutputStream krd = new ByteArrayOutputStream();
        //Tag
        krd.write(ByteUtils.toUInt16Bytes(TagType.TAG_UAFV1_KRD.id));
        byte[] authenticatorData = authenticatorData(sdkAuthenticator, appId, keyId, keyStoreType);
        krd.write(ByteUtils.toUInt16Bytes(authenticatorData.length));
        krd.write(authenticatorData);

        return krd.toByteArray();
    }

    /**
     * Surrogate attestation carries only the signature TLV, with no certificates.
     */
    private static byte[] surrogateAttestation(byte[] signature) throws IOException {

        SdkLogger.debug("Surrogate basic attestation");
        ByteArrayOutputStream attestation = new ByteArrayOutputStream();

        //Tag
        attestation.write(ByteUtils.toUInt16Bytes(TagType.TAG_SIGNATURE.id));
        attestation.write(ByteUtils.toUInt16Bytes(signature.length));
        attestation.write(signature);

        return attestation.toByteArray();
    }

    /**
     * Lays out the KRD followed by one attestation TLV whose tag depends on the certificates
     * argument. Null selects the surrogate tag, and any array, even an empty one, selects the full
     * tag.
     */
    private static byte[] attestation(byte[] krd, byte[] signature, byte[][] attestationCertificates)
            throws IOException {

        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        attestation.write(krd); //The KRD already carries its own tag

        byte[] attestationData;
        if(attestationCertificates == null) {
            attestation.write(ByteUtils.toUInt16Bytes(TagType.TAG_ATTESTATION_BASIC_SURROGATE.id));
            attestationData = surrogateAttestation(signature);
        } else{
            attestation.write(ByteUtils.toUInt16Bytes(TagType.TAG_ATTESTATION_BASIC_FULL.id));
            attestationData = fullAttestation(signature, attestationCertificates);
        }
        // This length covers the inner signature and certificate TLVs built by the helper, not the
        // attestation tag itself.
        attestation.write(ByteUtils.toUInt16Bytes(attestationData.length));
        attestation.write(attestationData);

        return attestation.toByteArray();
    }

    /**
     * Writes the signature TLV, then one certificate TLV per entry in array order. An empty array
     * yields only the signature TLV.
     */
    private static byte[] fullAttestation(byte[] signature, byte[][] attestationCertificates)
            throws IOException {

        SdkLogger.debug("Full basic attestation");
        ByteArrayOutputStream attestation = new ByteArrayOutputStream();
        //Sig tag
        attestation.write(ByteUtils.toUInt16Bytes(TagType.TAG_SIGNATURE.id));
        //Sig length
        attestation.write(ByteUtils.toUInt16Bytes(signature.length));
        //Sig value
        attestation.write(signature);

        for(byte[] certificate:attestationCertificates){
            attestation.write(ByteUtils.toUInt16Bytes(TagType.TAG_ATTESTATION_CERT.id));
            attestation.write(ByteUtils.toUInt16Bytes(certificate.length));
            attestation.write(certificate);
        }
        return attestation.toByteArray();
    }

    /**
     * Builds the fixed 7-byte assertion info. Bytes 0-1 hold the inner authenticator's version
     * code, byte 2 holds the mode value 0x01, bytes 3-4 hold the authentication algorithm, and
     * bytes 5-6 hold the code from algorithmCode.
     */
    private static byte[] assertionInfo(com.qualevik.fido.client.sdk.operation.SdkAuthenticator sdkAuthenticator) {

        byte[] assertionInfo = new byte[7];

        //Authenticator version
        System.arraycopy(ByteUtils.toUInt16Bytes(sdkAuthenticator.getSdkAuthenticator().getVersionCode()), 0, assertionInfo, 0, 2);

        //Authentication mode
        assertionInfo[2] = 0x01;

        //Signing algorithm
        System.arraycopy(ByteUtils.toUInt16Bytes(sdkAuthenticator.getAuthenticator().getAuthenticationAlgorithm()), 0, assertionInfo, 3 , 2);

        //Public key algorithm and encoding
        System.arraycopy(ByteUtils.toUInt16Bytes(algorithmCode(sdkAuthenticator)), 0, assertionInfo, 5, 2);

        return assertionInfo;
    }

    /**
     * Writes the KRD body as TLVs in a fixed order: AAID, assertion info, final challenge hash,
     * key ID, counters, public key, then extension bytes. The counters TLV is built before the
     * public key, so if publicKeyEncoding throws, the store has already been advanced.
     */
    private static byte[] authenticatorData(
            com.qualevik.fido.client.sdk.operation.SdkAuthenticator sdkAuthenticator,
            String appId, String keyId, String keyStoreType)
        throws SecurityFactoryException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Tag
        os.write(ByteUtils.toUInt16Bytes(TagType.TAG_AAID.id));
        // The AAID and key ID strings are converted with the platform default charset.
        byte[] aaidBytes = sdkAuthenticator.getAuthenticator().getAaid().getBytes();
        // Length
        os.write(ByteUtils.toUInt16Bytes(aaidBytes.length));
        // Value
        os.write(aaidBytes);

        // Tag
        os.write(ByteUtils.toUInt16Bytes(TagType.TAG_ASSERTION_INFO.id));
        // Assertion info buffer
        byte[] assertionInfoBytes = assertionInfo(sdkAuthenticator);
        // Assertion info buffer length
        os.write(ByteUtils.toUInt16Bytes(assertionInfoBytes.length));
        // Assertion info buffer value
        os.write(assertionInfoBytes);

        // Tag
        os.write(ByteUtils.toUInt16Bytes(TagType.TAG_FINAL_CHALLENGE_HASH.id));
        byte[] finalChallengeHashBytes = finalChallengeHash(sdkAuthenticator, appId);
        // Length
        os.write(ByteUtils.toUInt16Bytes(finalChallengeHashBytes.length));
        // Final challenge hash buffer value
        os.write(finalChallengeHashBytes);

        // Tag
        os.write(ByteUtils.toUInt16Bytes(TagType.TAG_KEYID.id));
        byte[] keyIdBytes = keyId.getBytes();
        // Length
        os.write(ByteUtils.toUInt16Bytes(keyIdBytes.length));
        // Value
        os.write(keyIdBytes);

        // Tag
        os.write(ByteUtils.toUInt16Bytes(TagType.TAG_COUNTERS.id));
        // This call writes the incremented counters to the store as a side effect.
        byte[] counters = counterBytes(sdkAuthenticator);
        // Length
        os.write(ByteUtils.toUInt16Bytes(counters.length));
        // Value
        os.write(counters);

        // Tag
        os.write(ByteUtils.toUInt16Bytes(TagType.TAG_PUB_KEY.id));
        byte[] publicKeyBytes = publicKeyEncoding(sdkAuthenticator, keyId, keyStoreType);
        // Length
        os.write(ByteUtils.toUInt16Bytes(publicKeyBytes.length));
        // Value
        os.write(publicKeyBytes);

        //Get the extensions that have authenticator data
        byte[] authenticatorExtensionData = SdkFacade.getDelegate().getExtensionsTlv(sdkAuthenticator.getAuthenticator());
        // Extension data arrives already in TLV form and is appended without a tag or length of
        // its own. Null means no extension data for this authenticator.
        if(authenticatorExtensionData != null) {
            os.write(authenticatorExtensionData);
        }
        return os.toByteArray();
    }

    /**
     * Returns the 2-byte public key algorithm and encoding code for assertion info, chosen from
     * the same key type and encoding values as publicKeyEncoding. EC with X.509 gives 0x0101, and
     * RSA with X.509 gives 0x0103, which is paired with the DER modulus-and-exponent form produced
     * there.
     */
    private static short algorithmCode(com.qualevik.fido.client.sdk.operation.SdkAuthenticator sdkAuthenticator) {

        String keyType = sdkAuthenticator.getSdkAuthenticator().getErrorCode();

        switch(keyType) {
            case "EC":
                String keyEncoding = sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining();
                switch (keyEncoding) {
                    case "X.509":
                        return 0x0101;
                    default:
                        throw new RuntimeException(
                                "Unexpected internal authenticator public key encoding: " +
                                        sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining());
                }
            case "RSA":
                keyEncoding = sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining();
                switch (keyEncoding) {
                    case "X.509":
                        //Use DER encoding
                        return 0x0103;
                    default:
                        throw new RuntimeException(
                                "Unexpected internal authenticator public key encoding: " +
                                        sdkAuthenticator.getSdkAuthenticator().getRetriesRemaining());
                    }
            default:
                throw new RuntimeException(
                        "Unexpected internal authenticator public key type: " +
                                sdkAuthenticator.getSdkAuthenticator().getErrorCode());
        }
    }
}
