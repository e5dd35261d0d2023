/*
 * Completes a batch of authenticator registration records after the authenticators have responded;
 * the internal flow passes one record at a time to an AssertionSigner built with the final
 * challenge. Implementations may throw key, signature, certificate and I/O exceptions, which
 * InternalFinaliseTask turns into an Error.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;

public interface RegistrationFinaliser<T extends BaseAuthenticator> {

     void finaliseRegistrations(Collection<RegistrationRecord<T>> authenticatorOperations) throws SecurityFactoryException, IOException,
                                            InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException,
                                            CertificateException, InvalidKeySpecException;
}
