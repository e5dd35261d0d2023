/*
 * Keystore provider, typed "HardwareKeystore", available only on API level 23 exactly, and only
 * when CryptoManager says the key is held in hardware.
 */
package com.qualevik.sdk.crypto.keystore2;

import android.os.Build;

import com.qualevik.sdk.crypto.CryptoManager;

public class HardwareKeystore extends KeystoreProviderBase {

    public boolean isAvailable() {
        return (Build.VERSION.SDK_INT == 23 &&
                CryptoManager.getInstance().isKeyInHardware());
    }

    @Override
    protected String getTypeName() {
        return "HardwareKeystore";
    }

}
