/*
 * Keystore provider, typed "HardwareKeystoreAttested", that reports itself available on Nougat or
 * higher when CryptoManager says the key is held in hardware.
 */
package com.qualevik.sdk.crypto.keystore2;

import com.qualevik.sdk.crypto.CryptoManager;

public class AttestedHardwareKeystore extends KeystoreProviderBase {

    public boolean isAvailable() {
        return (AndroidVersions.isNougatOrHigher() &&
                CryptoManager.getInstance().isKeyInHardware());
    }

    @Override
    protected String getTypeName() {
        return "HardwareKeystoreAttested";
    }
}
