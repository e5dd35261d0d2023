/*
 * Asks for the status of one facet, user and authenticator to be updated.
 */
package com.qualevik.fido.client.sdk.state;

public interface StatusUpdater {
	void updateStatus(String facetId, String userName, String authId);
}
