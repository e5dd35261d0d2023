/*
 * Handles reenrol config entries. An AAID counts as requested when it is in the state's reenrol
 * set, and the update raises the stored record's reenrol counter by one, e.g. from 0 to 1, and
 * saves it.
 */
package com.qualevik.fido.client.sdk.state;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;

public class ReenrolHandler extends ExtensionStatusHandler {
	@Override
	protected String extensionName() {
		return "reenrol";
	}

	@Override
	protected boolean isRequested(String aaid, AuthenticationState authState) {
		return authState.reenrolAaids.contains(aaid);
	}

	@Override
	protected void applyUpdate(AuthenticatorRecord record) {
		record.setReenrolCounter(record.getReenrolCounter()+ 1);
		SdkContext.getInstance().getSettings().updateRecord(record);

		SdkLogger.info("Reenrol counter updated.");
	}
}
