/*
 * Counts the user's remaining retries. The value is loaded once, on first use, from the
 * "com.qualevik.user.retriesRemaining" setting; a missing or non-integer value becomes
 * UNKNOWN_RETRIES (-1). NOT_LOADED (-2) marks a count not yet read.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;

/**
 * Represents the retry counts remaining.
 */
public class UserRetriesCounter implements AttemptCounter {

	public static int UNKNOWN_RETRIES = -1;
	private static int NOT_LOADED = -2;
	private int retriesRemaining = NOT_LOADED;

	@Override
	public int getRemaining() {
		if (retriesRemaining == NOT_LOADED) {
			loadRetriesRemaining();
		}
		return retriesRemaining;
	}

	@Override
	public void decrement() {
		// An unknown count stays -1. A loaded count of 3 becomes 2.
		if (getRemaining() != UNKNOWN_RETRIES) {
			--retriesRemaining;
		}
	}

	protected void loadRetriesRemaining() {
		String remaining = SdkFacade.getDelegate().getStringOrDefault("com.qualevik.user.retriesRemaining", null);
		if (remaining != null) {
			try {
				int parsed = Integer.parseInt(remaining);
				retriesRemaining = parsed;
				return;
			} catch (final Exception e) {
				SdkLogger.warn("User retries remaining is not an integer. Value: " + remaining);
			}
		}
		retriesRemaining = UNKNOWN_RETRIES;
	}
}
