package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * Listener for operation events, messages and extensions.
 */

public interface ExtensionListener {

	/**
	 * Handle an event of the operation.
	 *
	 * @param operation Operation that is in progress
	 * @param event The event
	 */
	public void handleEvent(ProtocolOperation operation, ExtensionEvent event);

	/**
	 * Observe the authentication state.
	 *
	 * @param state The authentication state.
	 */
	public void handleMessage(AuthenticationState state);


	/**
	 * Filter the extensions.
	 *
	 * @param extensions Extensions array
	 * @return The resulting extensions
	 */
	public Extension[] filterExtensions(Extension[] extensions);
}
