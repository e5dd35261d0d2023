/*
 * Collects one registration record per AAID of an authenticator group, then keeps the group,
 * operation and callback so subclasses can drive the actual registration. Subclasses call register
 * first, because the protected getters return null or an empty list until it has run. Records are
 * added in the order that the group's getAaids returns the AAIDs, so subclasses can use one index
 * for both lists. A failed lookup reports UNEXPECTED_ERROR and returns before the group, request
 * and callback are stored.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.operation.AbstractAuthenticatorHelper;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.RegisteredAuthenticator;
import com.qualevik.fido.client.sdk.operation.RegistrationOperation;
import com.qualevik.fido.client.sdk.operation.RegistrationHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRegistrationHandler<T extends BaseAuthenticator>
		extends AbstractAuthenticatorHelper implements RegistrationHandler {
	
    private RegistrationOperation request;
	/**
	 * One record is appended per AAID on each register call, and the list is never cleared here.
	 */
	private List<RegistrationRecord<T>> entries = new ArrayList<>();

	private RegistrationCallback callback;

	protected RegistrationOperation getRequest() {
		return request;
	}

	protected RegistrationCallback getCallback() {
		return callback;
	}
	
	protected List<RegistrationRecord<T>> getEntries() {
		return entries;
	}
	
	public AbstractRegistrationHandler() {
	}

	@Override
	public void register(AuthenticatorGroup authenticatorGroup, RegistrationOperation registrationOperation,
			RegistrationCallback callback) {
		
		for (String aaid : authenticatorGroup.getAaids()) {

			RegisteredAuthenticator record = null;

			try {
				
				record = findRegisteredAuthenticator(authenticatorGroup,
						aaid);
				
			} catch (Exception e) {
				
				// Records already added for earlier AAIDs stay in entries, and request and
				// callback keep their previous values.
				callback.onError(Error.UNEXPECTED_ERROR);
				return;
			}
			
			RegistrationRecord<T> entry = new RegistrationRecord<T>();

			// Only the looked-up authenticator is filled in here; the other fields of the record
			// are left for the subclass's registration steps.
			entry.registeredAuthenticator = record;

			entries.add(entry);
		}
		
		// These are stored only after every AAID was looked up, so the getters are usable once
		// super.register returns normally.
		setGroup(authenticatorGroup);
		this.request = registrationOperation;
		this.callback = callback;
	}
	
}
