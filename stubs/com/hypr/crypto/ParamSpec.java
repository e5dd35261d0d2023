// A stand-in for the external trusted-execution crypto library's key parameters (com.hypr.crypto).
package com.hypr.crypto;

/** Names a key (its tag) and says how to make it. */
public abstract class ParamSpec {

    private final String tag;

    protected ParamSpec(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** JCA algorithm name of the key pair. */
    abstract String algorithm();

    /** JCA signature algorithm used with the key. */
    abstract String signatureAlgorithm();

    abstract java.security.spec.AlgorithmParameterSpec keySpec();
}
