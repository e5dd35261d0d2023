/*
 * Builds a Bundle of lock status entries for embedded authenticators that have stored records for
 * the state's app ID and user name. Returns null when status reporting is switched off in config.
 * Each authenticator's lock state is mapped onto the three LockState values. addStatusEntry then
 * writes it together with the record's counters.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.operation.RegisteredAuthenticator;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecordStore;

public class StatusBundleProvider implements BundleSource {
	/**
	 * These names are written as the state value in the bundle.
	 */
	private static enum LockState {
		AVAIL, TEMP_BLOCK, PERM_BLOCK;
	}

	@Override
	public Bundle getStatusBundle(AuthenticationState state) {
		if (isStatusEnabled()) {
			Bundle bundle = new Bundle();
			AuthenticatorRegistry auths = AuthenticatorRegistry.getInstance();
			RegisteredAuthenticator[] authenticators = auths.getEntriesByType(AuthenticatorRegistration.AuthenticatorType.Embedded);
			// A null entry list gives an empty bundle, not null.
			if (authenticators != null) {
				for (RegisteredAuthenticator regAuth : authenticators) {
					// Each embedded entry is cast to SdkAuthenticator, so an entry of any other
					// type throws ClassCastException.
					SdkAuthenticator authenticator = (SdkAuthenticator) regAuth.getAuthenticator();
					AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
					AuthenticatorRecord[] records = store.getRecords(authenticator.getAuthenticator().getAaid(), state.appId, state.userName);
					// Authenticators with no records for this app and user are left out. When
					// several records exist, only the first is reported.
					if (records.length != 0) {
						LockState authState;
						switch (authenticator.getSdkAuthenticator().getLockState()) {
						case UNLOCKED:
							authState = LockState.AVAIL;
							break;
						case PERMANENT:
							authState = LockState.PERM_BLOCK;
							break;
						case TEMPORARY:
							authState = LockState.TEMP_BLOCK;
							break;
						// An unrecognised lock state aborts the whole bundle with a
						// RuntimeException.
						default:
							String msg = "Unknown authenticator lock state: "
									+ authenticator.getSdkAuthenticator().getLockState();
							SdkLogger.error(msg);
							throw new RuntimeException(msg);

						}
						addStatusEntry(authState, authenticator, records[0], bundle);
					}
				}
			}
			return bundle;

		} else {
			return null;
		}
	}

	/**
	 * Keys take the form com.qualevik.status.<aaid>.<keyId>.<field>, for example
	 * com.qualevik.status.A.K.state = TEMP_BLOCK. lockedUntil is written only for TEMP_BLOCK, and all
	 * values are strings.
	 */
	protected void addStatusEntry(LockState authState, SdkAuthenticator authenticator, AuthenticatorRecord record,
                                  Bundle bundle) {
		String prefix = "com.qualevik.status." + authenticator.getAuthenticator().getAaid() + "." + record.getKeyId() + ".";
		bundle.putString(prefix + "state", authState.toString());
		if (authState == LockState.TEMP_BLOCK) {
			// The expiry is written as the decimal string of whatever getLockExpiry returns.
			bundle.putString(prefix + "lockedUntil",
					new Long(authenticator.getSdkAuthenticator().getLockExpiry()).toString());
		}

		bundle.putString(prefix + "unlockCounter", new Integer(record.getUnlockCounter()).toString());
		bundle.putString(prefix + "reenrolCounter", new Integer(record.getReenrolCounter()).toString());
	}

	/**
	 * The config string defaults to "true". Boolean.parseBoolean accepts only "true" in any letter
	 * case, so a value such as "yes" or "1" disables status reporting.
	 */
	protected boolean isStatusEnabled() {
		String enabled = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.sdk.authenticatorStatus.enabled", "true");
		return Boolean.parseBoolean(enabled);
	}
}
