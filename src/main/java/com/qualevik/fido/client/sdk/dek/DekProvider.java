package com.qualevik.fido.client.sdk.dek;

import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The data encryption key: the public key of the leaf certificate of the chain the server sends
 * as com.qualevik.sdk.ados.decChain (a JSON array of base64url certificates), X.509 encoded.
 */
public class DekProvider {
    private DekProvider() {
    }

    public static byte[] getDek() {
        String chain = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.ados.decChain", null);
        if (chain == null) {
            return null;
        }
        try {
            byte[][] certificates = CryptoUtils.parseBase64UrlArray(chain);
            X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificates[0]));
            return leaf.getPublicKey().getEncoded();
        } catch (Exception e) {
            SdkLogger.error("Invalid DEK chain: " + e.getMessage());
            return null;
        }
    }
}
