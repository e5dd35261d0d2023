package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * A null result means no extensions; the location and root-check providers return null when
 * disabled.
 */
public interface ExtensionBundleProvider {
	/**
	 * Provide a bundle of extensions for an operation.
	 * @param operation The operation
	 * @return Bundle of extensions, or null
	 */
	public Bundle provideBundle(ProtocolOperation operation);
}
