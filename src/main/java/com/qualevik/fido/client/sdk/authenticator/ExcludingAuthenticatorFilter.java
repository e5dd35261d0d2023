/*
 * Returns the authenticators held in the AuthenticatorRegistry, minus any whose AAID appears in
 * the given exclusion list, and requires the SDK to be initialised first.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.List;

public class ExcludingAuthenticatorFilter implements UnsupportedAuthenticatorFilter {

	/**
	 * Linear scan comparing the authenticator's AAID to each excluded AAID; the first match stops
	 * the loop.
	 */
	private boolean isExcluded(Authenticator authenticator, String[] exclude) {
		boolean found = false;
		for(String aaid : exclude) {
			if(authenticator.getAaid().equals(aaid)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	@Override
	public Authenticator[] filterAuthenticators(String[] exclude) {
		
		// If the calling application has not initialised the SDK then throw an exception.
		if (!SdkContext.getInstance().isInitialised()) {
			throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
		}		
		
		// A null list excludes nothing, so every registered authenticator is returned.
		if(exclude == null) {
			exclude = new String[0];
		}

		List<Authenticator> allowed = new ArrayList<Authenticator>();
		
		// The registry answers null until something is registered or after clear(); the result is
		// then an empty array.
		if (AuthenticatorRegistry.getInstance().getAuthenticators() != null) {
		
			for (Authenticator authenticator : AuthenticatorRegistry.getInstance().getAuthenticators()) {
				if(!isExcluded(authenticator, exclude)) {
					allowed.add(authenticator);
				}
			}
			
		}
		return allowed.toArray(new Authenticator[allowed.size()]);
		
	}
}
