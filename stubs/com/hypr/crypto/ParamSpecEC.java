// A stand-in for the external trusted-execution crypto library's EC key parameters (com.hypr.crypto).
package com.hypr.crypto;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

/** An EC key; curve id 1 is secp256r1, the only curve the callers use. */
public class ParamSpecEC extends ParamSpec {

    private final int curveId;

    public ParamSpecEC(String tag, int curveId) {
        super(tag);
        this.curveId = curveId;
    }

    @Override
    String algorithm() {
        return "EC";
    }

    @Override
    String signatureAlgorithm() {
        return "SHA256withECDSA";
    }

    @Override
    AlgorithmParameterSpec keySpec() {
        if (curveId != 1) {
            throw new TrustedCommandException("Unknown curve id: " + curveId);
        }
        return new ECGenParameterSpec("secp256r1");
    }
}
