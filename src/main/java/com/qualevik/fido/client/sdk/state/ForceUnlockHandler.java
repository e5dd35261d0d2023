/*
 * Handles forceUnlock config entries. An AAID counts as requested when it is in the state's
 * force-unlock set, and the update raises the stored record's unlock counter by one, e.g. from 2
 * to 3, and saves it.
 */
package com.qualevik.fido.client.sdk.state;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;

public class ForceUnlockHandler extends ExtensionStatusHandler {
	@Override
	protected String extensionName() {
		return "forceUnlock";
	}

	@Override
	protected boolean isRequested(String aaid, AuthenticationState authState) {
		return authState.forceUnlockAaids.contains(aaid);
	}

	@Override
	protected void applyUpdate(AuthenticatorRecord record) {
		record.setUnlockCounter(record.getUnlockCounter() + 1);
		SdkContext.getInstance().getSettings().updateRecord(record);

		SdkLogger.info("Unlock counter updated.");
	}
}
