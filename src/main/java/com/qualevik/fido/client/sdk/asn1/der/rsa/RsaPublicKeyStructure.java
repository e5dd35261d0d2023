/*
 * Wraps the Bouncy Castle RSAPublicKey so callers can encode a modulus and public exponent pair
 * without using that class directly.
 */
package com.qualevik.fido.client.sdk.asn1.der.rsa;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

import java.io.IOException;
import java.math.BigInteger;

/**
 * PKCS#1 RSAPublicKey (modulus, public exponent), as UAF's ALG_KEY_RSA_2048_RAW-DER key format.
 */
public class RsaPublicKeyStructure {
    private final RSAPublicKey key;

    public RsaPublicKeyStructure(BigInteger modulus, BigInteger publicExponent) {
        this.key = new RSAPublicKey(modulus, publicExponent);
    }

    /**
     * The encoding name goes straight to the Bouncy Castle getEncoded, for example "DER".
     */
    public byte[] getEncoded(String encoding) throws IOException {
        return key.getEncoded(encoding);
    }
}
