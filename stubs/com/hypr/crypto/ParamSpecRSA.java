// A stand-in for the external trusted-execution crypto library's RSA key parameters (com.hypr.crypto).
package com.hypr.crypto;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/** An RSA key of the given size in bits. */
public class ParamSpecRSA extends ParamSpec {

    private final int bits;

    public ParamSpecRSA(String tag, int bits) {
        super(tag);
        this.bits = bits;
    }

    @Override
    String algorithm() {
        return "RSA";
    }

    @Override
    String signatureAlgorithm() {
        return "SHA256withRSA";
    }

    @Override
    AlgorithmParameterSpec keySpec() {
        return new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(65537));
    }
}
