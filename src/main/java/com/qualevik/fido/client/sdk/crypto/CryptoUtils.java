/*
 * Static helpers for extracting a certificate's public key, producing secure random bytes, hashing
 * with SHA-256 and decoding a JSON array of base64url strings; parseCertificatePublicKey builds on
 * parseBase64UrlArray.
 */
package com.qualevik.fido.client.sdk.crypto;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CryptoUtils {

    public static PublicKey parseCertificatePublicKey(@NonNull String certificate) throws CertificateException {

        // Only the first decoded entry is parsed as an X.509 certificate and later entries are
        // ignored; an empty array throws ArrayIndexOutOfBoundsException, and bytes that do not
        // parse raise CertificateException.
        final byte[][] certArray = CryptoUtils.parseBase64UrlArray(certificate);
        final InputStream inStream = new ByteArrayInputStream(certArray[0]);
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(inStream);

        return cert.getPublicKey();
    }

    public static byte[] generateRandomBytes(int length) throws NoSuchAlgorithmException {
        final byte[] randomBytes = new byte[length];
        // Asking for SHA1PRNG by name throws NoSuchAlgorithmException where no provider offers it.
        final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

        random.nextBytes(randomBytes);

        return randomBytes;
    }

    public static byte[] computeSha256(short algAndEncoding, byte[] data) throws NoSuchAlgorithmException {
        // The hash is computed by HashUtils with SHA-256.
        return HashUtils.hash(data, "SHA-256");
    }

    public static byte[][] parseBase64UrlArray(@NonNull String base64Array) {

        final Gson gson = new Gson();

        // The input must be a JSON array of strings; each entry is base64url-decoded in order, so
        // a two-string array yields two byte arrays at indexes 0 and 1.
        final String[] bas = gson.fromJson(base64Array, String[].class);
        final int nBas = bas.length;
        final byte[][] byteArrays = new byte[nBas][];

        int ai = 0;
        for (final String ba : bas) {
            byteArrays[ai++] = UafMessageUtils.decodeBase64URL(ba);
        }

        return byteArrays;
    }
}
