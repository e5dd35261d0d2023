/*
 * Shared names for the revocation modes, the preference keys and the Bundle option keys, plus the
 * default check interval in days.
 */
package com.qualevik.sdk.crypto.certpath;

public interface RevocationConstants {

    String NONE = "None";
    String CRL = "CRL";
    String OCSP = "OCSP";

    String CHECK_PROPERTY = "revocation.check";
    String FREQUENCY_PROPERTY = "revocation.check.frequency";
    String TIME_PROPERTY = "revocation.check.time";
    /**
     * Used when the frequency option is missing or negative.
     */
    int DEFAULT_FREQUENCY = 30;

    String CHECK_EXTRA = "com.qualevik.sdk.revocation.check";
    String FREQUENCY_EXTRA = "com.qualevik.sdk.revocation.check.frequency";
}
