package com.telletro.boc.sotp.model;

/**
 * The page's request to allow or refuse fingerprint for offline OTP ("Y"/"N").
 */
public class SotpRegSetFingerprintFlag {

    private String flag;

    public String getFlag() {
        return flag;
    }
}
