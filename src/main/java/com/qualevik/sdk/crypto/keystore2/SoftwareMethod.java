package com.qualevik.sdk.crypto.keystore2;

/**
 * The "Software" method: keys and storage in app files, encrypted with the local cipher key.
 * Available on every device.
 */
public class SoftwareMethod extends KeystoreProviderBase {

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    protected String getTypeName() {
        return "Software";
    }
}
