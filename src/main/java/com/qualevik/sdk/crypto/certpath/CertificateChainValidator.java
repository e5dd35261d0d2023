/*
 * Validates an X.509 certificate chain against root certificates, both given as encoded bytes.
 * validate rejects null or empty arrays, parses both lists with one X.509 CertificateFactory and
 * passes them to validatePath. validatePath either accepts a lone self-signed certificate found
 * among the roots, or checks the first certificate's identity, builds PKIX parameters with the
 * roots as trust anchors, lets the revocation policy adjust them, then builds and validates a
 * path. Setters supply the context, policy, identity checker and identity key before validate
 * runs.
 */
package com.qualevik.sdk.crypto.certpath;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A standard implementation of the ChainValidator interface. This implementation performs the
 * following operations:
 * <ul>
 * <li> Skip validation if the chain consists of a single self-signed certificate that is one of the root certificates.</li>
 * <li> Perform certificate identity validation on the end-entity certificate using supplied IdentityChecker</li>
 * <li> Construct a {@link CertPath} from the certificate chain.</li>
 * <li> Customize revocation checking using the supplied RevocationPolicy</li>
 * <li> Validate the certificate chain with the {@link java.security.cert.CertPathValidator}.</li>
 * </ul>
 *
 */
public class CertificateChainValidator implements ChainValidator {

    private Context context;
    /**
     * Created on first use from whatever context is set at that moment; a later setContext does
     * not reach a schedule that already exists.
     */
    private RevocationSchedule schedule;

    /**
     * The default leaves revocation checking off until setRevocationPolicy replaces it.
     */
    private RevocationPolicy revocationPolicy = new DisabledRevocationPolicy();

    /**
     * The default accepts any certificate when no identifier is given, and otherwise requires a
     * DNS subject alternative name equal to the identifier.
     */
    private IdentityChecker identityChecker = new IdentityValidator();
    /**
     * Key into the options Bundle whose string value is the expected identity; while this is null
     * the identity checker receives a null identifier.
     */
    private String certificateIdentityProperty;

    public CertificateChainValidator() {
    }

    /**
     * validatePath calls this only after a path validates, so the context set before the first
     * successful validation is the one the schedule keeps.
     */
    private RevocationSchedule getSchedule() {
        if (schedule == null) {
            schedule = new PreferenceRevocationSchedule(context);
        }
        return schedule;
    }

    /**
     * This method converts an array of byte arrays, where each array represents the binary
     * representation of an individual X.509 certificate, and parses out individual certificate
     * objects, returning them as a List.
     *
     * @param certificates
     *            An array of byte arrays, with each sub-array containing a single X.509 certificate.
     * @param certFactory
     *            The CertificateFactory used to parse each byte array.
     * @return A list of X509Certificate instances corresponding to the passed in byte streams.
     * @throws CertificateException
     */
    private List<X509Certificate> parseCertificates(byte[][] certificates,
                                                    CertificateFactory certFactory)
            throws CertificateException {

        // Input order is kept, so index 0 stays the end-entity certificate that validatePath
        // checks and targets.
        List<X509Certificate> certList = new ArrayList<X509Certificate>();

        for (int i = 0; i < certificates.length; i++) {

            byte[] certBytes = certificates[i];

            // Parsing stops at the first null entry, and the message gives its index, e.g. "index
            // 2" for the third array.
            if (certBytes == null) {
                String message ="Certificate at index " + i + " in the certificate list is null.";
                Log.e("DAON", message);
                throw new CertificateException(message);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(certBytes);
            X509Certificate cert = null;
            try {
                cert = (X509Certificate) certFactory.generateCertificate(in);
            } catch (CertificateException ex) {
                // The index and the original cause are kept, so callers can tell which entry
                // failed to parse.
                String message = "Certificate at index " + i
                        + " in the certificate list is not a valid X.509 certificate."
                        + " Message: " + ex.getMessage();
                Log.e("DAON", message);
                throw new CertificateException(message, ex);
            }
            certList.add(cert);
        }
        return certList;
    }

    private void validatePath(List<X509Certificate> certList,
                              List<X509Certificate> rootCertList,
                              Bundle opts)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            CertPathBuilderException, CertPathValidatorException, CertificateException {

        String data = null;

        // All three conditions must hold: exactly one certificate, equal subject and issuer names,
        // and an equal certificate (equality compares encoded forms) in the root list. A
        // self-signed certificate that is not among the roots goes through full validation.
        if (certList.size() == 1 &&
                certList.get(0).getSubjectDN().equals(certList.get(0).getIssuerDN()) &&
                rootCertList.contains(certList.get(0))) {

            data = "Certificate chain consists of one self-signed certificate. Quit validation.";

        } else {

            // Identity check
            String id = null;
            // opts is only read when an identity key has been configured.
            if(this.certificateIdentityProperty != null) {
                id = opts.getString(this.certificateIdentityProperty, null);
            }

            // Runs before any path building, so an identity mismatch throws CertificateException
            // whether or not the chain itself is valid.
            if (!identityChecker.validate(certList.get(0), id)) {

                throw new CertificateException(
                        "The end-entity certificate failed its" + " identity validation check.");
            }

            // Set up the PKIX build parameters
            Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

            for (X509Certificate cert : rootCertList) {
                // Each root becomes a trust anchor with no name constraints.
                trustAnchors.add(new TrustAnchor(cert, null));
            }

            Log.d("DAON", "Number of root certs: " + trustAnchors.size());

            X509CertSelector selector = new X509CertSelector();
            // The path build targets the first certificate, so it must be the end-entity one; the
            // remaining certificates may come in any order because the builder only finds them
            // through the cert store.
            selector.setCertificate(certList.get(0));

            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
            List<CertStore> certStores = new ArrayList<CertStore>(1);
            // The supplied chain, target included, is the only place the builder searches for
            // intermediate certificates.
            CollectionCertStoreParameters certs = new CollectionCertStoreParameters(certList);
            certStores.add(CertStore.getInstance("Collection", certs));
            params.setCertStores(certStores);

            // Must run after the parameters are complete and before building, because the same
            // parameters drive both building and validation.
            revocationPolicy.configure(params, opts);

            // Now build the path and validate it
            CertPathBuilder pathBuilder = CertPathBuilder.getInstance("PKIX");
            // Throws CertPathBuilderException when no path from the target to any anchor can be
            // made from the supplied certificates.
            PKIXCertPathBuilderResult builderResult = (PKIXCertPathBuilderResult) pathBuilder.build(params);
            CertPath certPath = builderResult.getCertPath();

            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            // Checks the built path again with the same parameters; a failure throws
            // CertPathValidatorException.
            PKIXCertPathValidatorResult result =
                    (PKIXCertPathValidatorResult) validator.validate(certPath, params);

            // Reached only when validate returned without throwing, and it records the time before
            // the null check below.
            getSchedule().markChecked();

            if (result == null) {
                data = "Certificate chain validation failed to return a result";
                Log.e("DAON", data);
                throw new CertPathValidatorException(data);
            } else {
                data = "Certificate path validated successfully.";
            }
        }
        // Logs either the shortcut message or the success message; every failure has already
        // thrown.
        Log.d("DAON", data);
    }

    /**
     * The chain is checked before the roots; null gives NullPointerException and an empty array
     * gives IllegalArgumentException.
     */
    private void checkArguments(byte[][] certBytes, byte[][] rootCertBytes) {

        if (certBytes == null) {
            throw new NullPointerException("certificateChain is null.");
        }
        if (certBytes.length == 0) {
            throw new IllegalArgumentException("certificateChain array is empty.");
        }
        if (rootCertBytes == null) {
            throw new NullPointerException("rootCertificates is null.");
        }
        if (rootCertBytes.length == 0) {
            throw new IllegalArgumentException("rootCertificates array is empty.");
        }
    }

    /**
     * Without a context the schedule stores no check time.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setRevocationPolicy(RevocationPolicy policy) {
        revocationPolicy = policy;
    }

    public void setIdentityChecker(IdentityChecker checker) {
        identityChecker = checker;
    }

    /**
     * Sets the Bundle key to read, not the identity value itself.
     */
    public void setIdentityProperty(String property) {
        certificateIdentityProperty = property;
    }

    @Override
    public void validate(byte[][] certBytes, byte[][] rootCertBytes, Bundle opts)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            CertPathBuilderException, CertPathValidatorException, CertificateException {

        checkArguments(certBytes, rootCertBytes);

        Log.d("DAON", "Validate certificate chain.");

        // One factory parses both lists.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certList, rootCertList;

        try {
            certList = parseCertificates(certBytes, factory);
        } catch (CertificateException ce) {
            // The prefix shows which list failed, e.g. "Certificate chain conversion error.
            // Certificate at index 1 in the certificate list is null."
            throw new CertificateException("Certificate chain conversion error. " + ce.getMessage(), ce);
        }

        try {
            rootCertList = parseCertificates(rootCertBytes, factory);
        } catch (CertificateException ce) {
            throw new CertificateException("Root certificate list conversion error. " + ce.getMessage(), ce);
        }

        validatePath(certList, rootCertList, opts);
    }
}
