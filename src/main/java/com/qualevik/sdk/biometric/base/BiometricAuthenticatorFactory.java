package com.qualevik.sdk.biometric.base;

import android.content.Context;

import com.qualevik.sdk.biometric.platform.BiometricPromptAuthenticator;
import com.qualevik.sdk.biometric.platform.FingerprintAuthenticator;
import com.qualevik.sdk.biometric.platform.SamsungAuthenticator;
import com.qualevik.sdk.device.DeviceRegistry;

/** 
 * The factory class for the class hierarchy of authentication biometric objects
 * @hide
 * */

public class BiometricAuthenticatorFactory {

	static BiometricAuthenticator instance;

	/**
	 * get authentication object instance.
	 * @param context
	 * @param authMode
	 * @return an instance of {@code  BiometricAuthenticator} class.
	 */
	public static BiometricAuthenticator getAuthenticator(Context context, int authMode) {
		// The instance is cached. Once set, later calls return it without re-checking availability
		// or the arguments, and reset() clears it.
		if(instance==null) {
			try {
				switch(DeviceRegistry.getCurrentAuthMode()) {
					case 1:
						// fingerprint manager
						instance = new FingerprintAuthenticator(context);
						break;
					case 2:
						// biometric prompt
						instance = new BiometricPromptAuthenticator(context);
						break;
					// Mode values other than 1 or 2 leave instance null, so null is returned.
					default:
						break;
				}
				if(instance!=null) {

					// fall back to the Samsung Pass SDK when the platform authenticator is not available
					if (!instance.isAvailable()) {
						// Throws ClassNotFoundException when the Samsung Pass SDK is not on the
						// classpath. The catch below then keeps the platform instance.
						Class.forName("com.samsung.android.sdk.pass.SpassFingerprint");
						instance = new SamsungAuthenticator(context);
					}

					if(instance.isAvailable()) {
						return instance;
					}
				}
			}catch (Exception e){
				// Also catches SsdkUnsupportedException thrown by the Samsung constructor.
				DeviceRegistry.logDebug(e.getMessage());
			}
		}
		return instance;
	}

	/**
	 * reset authentication object instance.
	 */
	public static void reset() {
		instance = null;
	}

}
