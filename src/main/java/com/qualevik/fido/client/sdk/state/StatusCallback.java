/*
 * Reports status changes for a facet, user and authenticator, and looks up a key's lock status.
 */
package com.qualevik.fido.client.sdk.state;

import com.qualevik.fido.client.sdk.core.IFidoSdk;

public interface StatusCallback {
	void onStatusChanged(String facetId, String userName, String authId);
	
	IFidoSdk.LockStatus getLockStatus(String keyId);
}
