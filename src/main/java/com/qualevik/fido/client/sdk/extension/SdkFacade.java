/*
 * Holds one shared ExtensionManager as the SDK-wide ConfigStore.
 */
package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.Extension;

public class SdkFacade {

	private static SdkFacade INSTANCE = new SdkFacade();
	private ConfigStore delegate;

	private SdkFacade() {

		delegate = new ExtensionManager();
	}

	public static ConfigStore getDelegate() {

		return INSTANCE.delegate;
	}

	public static void initialize(Extension[] extensions ) {

		// Resets first, then stores the context's init bundle and the given extensions.
		getDelegate().reset();
		getDelegate().setInitParams(SdkContext.getInstance().getBundle());
		getDelegate().setExtensions(extensions);
	}

}
