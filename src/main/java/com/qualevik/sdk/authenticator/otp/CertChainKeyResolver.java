/*
 * Turns a JSON list of certificates into the peer's public key. The leaf certificate's key is
 * taken from the first entry. The whole chain is then checked against a root certificate read from
 * the SDK configuration bundle, when one is configured. getPeerPublicKey is the entry point: it
 * creates the chain validator on first use and reads the chain from the caller's properties.
 */
package com.qualevik.sdk.authenticator.otp;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.qualevik.sdk.authenticator.AuthenticatorManager;
import com.qualevik.sdk.authenticator.support.BundleUtils;
import com.qualevik.sdk.crypto.certpath.CertificateChainValidator;
import com.qualevik.sdk.crypto.certpath.ChainValidator;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertChainKeyResolver {

    /**
     * Created lazily by getPeerPublicKey, so verifyChainAndGetKey relies on that method having run
     * first on this instance.
     */
    private ChainValidator verifier;

    /**
     * Verifies the chain and returns the public key of the leaf certificate
     *
     * @param keyChain JSON array of base64url-encoded certificates, leaf first
     * @return The public key extracted from the leaf certificate in the supplied chain
     * @throws CertPathBuilderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws CertificateException
     */

    private PublicKey verifyChainAndGetKey(String keyChain) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathBuilderException, CertPathValidatorException, CertificateException {
        // Each entry becomes the raw DER bytes of one certificate, in the same order as the JSON
        // array.
        byte[][] encodings = decodeCertChain(keyChain);
        // The leaf key is parsed before any validation, so a malformed leaf fails with
        // CertificateException even when no root is configured.
        PublicKey key = parseLeafKey(encodings);
        byte[][] rootCert = loadRootCertificate();
        // With no root configured, the chain is not validated: only a warning is logged and the
        // leaf key is still returned.
        if (rootCert != null) {
            // The configured root is passed as a one-element array, matching the shape of the
            // chain argument. The validator also gets the manager's bundle.
            verifier.validate(encodings, rootCert, AuthenticatorManager.getInstance().getBundle());
        } else {
            Log.w("DAON", "No OOTP root certificate supplied.");
        }
        return key;
    }

    /**
     * Index 0 is taken as the leaf. An empty chain therefore throws ArrayIndexOutOfBoundsException
     * here.
     */
    private PublicKey parseLeafKey(@NonNull byte[][] encodings) throws CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream leafCertStream = new ByteArrayInputStream(encodings[0]);
        X509Certificate leaf = (X509Certificate)certFactory.generateCertificate(leafCertStream);
        return leaf.getPublicKey();
    }

    private byte[][] loadRootCertificate() {
        AuthenticatorManager authenticatorManager = AuthenticatorManager.getInstance();
        Bundle bundle = authenticatorManager.getBundle();
        String encodedRootCert = BundleUtils.getString(bundle, "com.qualevik.sdk.ootp.rootCert", null);

        // The root uses the default Base64 alphabet (flag 0), whereas chain entries use the
        // URL-safe alphabet.
        return encodedRootCert != null ? new byte[][] { Base64.decode(encodedRootCert, 0) } : null;
    }

    private byte[][] decodeCertChain(@NonNull String keyChain) {
        Gson gson = new Gson();
        // Gson returns null for an empty string, so the length access below would then throw
        // NullPointerException.
        String[] encodedCerts = gson.fromJson(keyChain, String[].class);
        byte[][] certs = new byte[encodedCerts.length][];
        int i = 0;
        for (String encodedCert : encodedCerts) {
            certs[i++] = Base64.decode(encodedCert, Base64.URL_SAFE);
        }
        return certs;
    }

    /**
     * Returns null when the properties carry no ootpKeyChain. Callers use that to tell that no
     * peer key was supplied.
     */
    public PublicKey getPeerPublicKey(Bundle props) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathBuilderException, CertPathValidatorException, CertificateException {
        // The validator is built once per resolver and reused on later calls.
        if (verifier == null) {
            CertificateChainValidator certificateChainValidator = new CertificateChainValidator();
            certificateChainValidator.setIdentityProperty("com.qualevik.sdk.otp.spkId");
            verifier = certificateChainValidator;
        }

        String keyChain = BundleUtils.getString(props, "ootpKeyChain", null);
        if (keyChain != null) {
            return verifyChainAndGetKey(keyChain);
        } else {
            return null;
        }
    }
}
