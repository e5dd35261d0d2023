/*
 * Keystore provider, typed "SoftwareNoKeystore", available only on Android versions below
 * Marshmallow.
 */
package com.qualevik.sdk.crypto.keystore2;

public class SoftwareNoKeystore extends KeystoreProviderBase {

    public boolean isAvailable() {
        return (!AndroidVersions.isMarshmallowOrHigher());
    }

    @Override
    protected String getTypeName() {
        return "SoftwareNoKeystore";
    }

}
