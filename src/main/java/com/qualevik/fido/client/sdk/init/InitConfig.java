package com.qualevik.fido.client.sdk.init;

import android.os.Bundle;

/**
 * The licence the app passed at initialise (config key com.qualevik.sdk.license). The text itself
 * is sent to the server with the extensions. A licence is signed by the SDK's maker, whose key
 * this build does not hold: no licence is verified, so no AAID is licensed, neither the embedded
 * nor the server-verified (ADoS) authenticators, and initialise reports LICENSE_NOT_VERIFIED.
 */
public class InitConfig {
    public static final String LICENSE_KEY = "com.qualevik.sdk.license";

    private final byte[] license;

    public InitConfig(Bundle config) {
        String text = config == null ? null : config.getString(LICENSE_KEY);
        license = text == null ? new byte[0] : text.getBytes();
    }

    public byte[] getLicense() {
        return license;
    }

    /** Server-verified (ADoS) authenticators. */
    public boolean isLicensed(String aaid) {
        return false;
    }

    /** Embedded authenticators. */
    public boolean isAaidLicensed(String aaid) {
        return false;
    }
}
