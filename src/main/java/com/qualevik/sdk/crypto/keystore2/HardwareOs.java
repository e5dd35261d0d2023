package com.qualevik.sdk.crypto.keystore2;

import com.qualevik.sdk.crypto.CryptoManager;

/**
 * Available whenever the key is held in hardware.
 */
public class HardwareOs extends KeystoreProviderBase {

	@Override
	public boolean isAvailable() {
		return CryptoManager.getInstance().isKeyInHardware();
	}

	@Override
	protected String getTypeName() {
		// Used as keystore.property.type unless the caller has already set one.
		return "HardwareOS";
	}

}
