package com.nortato.base;

/** How downloaded certificates are used: pinned into the trusted key store, or all certs trusted. */
public enum CertPinType {
    CertPinning("CertPinning"),
    TrustAllCerts("TrustAllCerts");

    private final String value;

    CertPinType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
