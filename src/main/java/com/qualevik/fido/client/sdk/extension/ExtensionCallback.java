package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * Used to respond to extension callbacks.
 *
 */
public interface ExtensionCallback {

	/**
	 * Handle an extension based callback.
	 *
	 * @param operation The operation which contains the extension based callback.
	 * @param resultCallback A result callback used to return the outcome of the handling of the callback.
	 */
	public void handleRequest(ProtocolOperation operation, ResultCallback resultCallback);
}
