package com.qualevik.sdk.crypto.certpath;

import android.os.Bundle;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

/**
 * An interface used to provide chain validation capability to a class.
 */
public interface ChainValidator {

    /**
     * Validates that the supplied byte arrays represent a valid X.509 certificate chain, using the supplied byte arrays for root certificates.
     *
     * @param certificateChain
     *   An array of byte arrays representing an X.509 certificate chain. This MUST NOT be empty.
     * @param rootCertificate
     *   An array of byte arrays representing X.509 root certificates. This MUST NOT be empty.
     * @param options
     *   Options used for identity and revocation checking.
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws CertPathBuilderException
     * @throws CertPathValidatorException
     * @throws CertificateException
     */
    void validate(byte[][] certificateChain, byte[][] rootCertificate, Bundle options)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            CertPathBuilderException, CertPathValidatorException, CertificateException;
}
