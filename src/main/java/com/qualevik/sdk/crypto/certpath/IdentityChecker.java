package com.qualevik.sdk.crypto.certpath;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

/**
 * An interface used to check if the identity represented by a certificate is valid.
 */
public interface IdentityChecker {
    /**
     * Validates that the certificate represents the supplied identifier value.
     *
     * @param cert
     *   The certificate whose identifier should be checked.
     * @param identifier
     *   The identifier value expected to be represented by the certificate.
     * @return
     *   <code>true</code> if the certificate represents the supplied identifier, or if its unable to be validated, <code>false</code> otherwise.
     * @throws CertificateParsingException
     */
    boolean validate(X509Certificate cert, String identifier) throws CertificateParsingException;
}
