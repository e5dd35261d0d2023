package com.qualevik.fido.client.sdk.ootp;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * Holds the OOTP time interval, stored under "ootpTimeInterval" and cached in memory after the
 * first read.
 */
public class OotpTimeInterval {

	private static String cachedInterval;

	/**
	 * This method will return the OOTP time interval. The default value is 60.
	 *
	 * @return this will return the time interval value
	 * @throws SecurityFactoryException
	 * @throws FileNotFoundException
	 */
	public static int getInterval() throws SecurityFactoryException, FileNotFoundException {
		// Storage is read only while nothing is cached, so later calls do not touch storage.
		if (cachedInterval == null) {
			cachedInterval = StorageUtils
					.getStorage(SdkContext.getInstance().getContext())
					.getString("ootpTimeInterval");
			if (cachedInterval == null) {
				cachedInterval = "60";
			}
		}
		// The string is parsed on every call, so a non-numeric value taken from a bundle throws
		// NumberFormatException here.
		return Integer.parseInt(cachedInterval);
	}

	/**
	 * This method will update the time interval based on the content of the specified bundle
	 *
	 * @param extras the bundle containing the new time interval setting
	 * @throws SecurityFactoryException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 */
	public static void updateFromBundle(Bundle extras)
                            throws SecurityFactoryException, IOException, InvalidKeyException,
							NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
							NoSuchPaddingException {
		if (extras != null) {
			// The bundle key is "ootpTimeStep", not the storage key. A null bundle or a missing
			// key leaves the current interval unchanged.
			String newInterval = extras.getString("ootpTimeStep");
			if (newInterval != null) {
				StorageUtils
						.getStorage(SdkContext.getInstance().getContext())
						.put("ootpTimeInterval", newInterval);
				// The cache changes only after putValue returns, so a failed write leaves the old
				// value cached.
				cachedInterval = newInterval;
			}
		}
	}

	/**
	 * This method will clear the time interval setting
	 */
	public static void clearInterval() throws SecurityFactoryException {
		// With the value removed and the cache dropped, the next read falls back to "60".
		StorageUtils
				.getStorage(SdkContext.getInstance().getContext())
				.deleteKey("ootpTimeInterval");
		cachedInterval = null;
	}
}
