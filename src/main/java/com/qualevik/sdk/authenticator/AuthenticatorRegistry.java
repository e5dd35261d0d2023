/*
 * Static lookups over AuthenticatorLoader that hide any authenticator whose isAvailable returns
 * false. There are two parallel sets, standard Authenticator instances and ADoS BundleListener
 * instances, each queried by Factor. The available-factor lists test every Factor value in
 * declaration order and are rebuilt on each call. resetAll clears stored extension preferences and
 * then resets every available authenticator of both sets.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.support.AuthenticatorLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthenticatorRegistry {
	
	/**
	 * Returns null both when the loader has nothing for the factor and when the authenticator it
	 * has reports itself unavailable.
	 */
	public static Authenticator getAuthenticator(Factor factor) {
		Authenticator authenticator = AuthenticatorLoader.getInstance().getAuthenticator(factor);
		if (authenticator != null && authenticator.isAvailable()) {
			return authenticator;
		} else {
			return null;
		}
	}
	
	public static List<Factor> getAvailableFactors() {
		List<Factor> availableFactors = new ArrayList<Factor>();
		List<Factor> factors = Arrays.asList(Factor.values());
		for (Factor factor: factors) {
			addIfAvailable(availableFactors, factor);
		}
		return availableFactors;
	}
	
	private static void addIfAvailable(List<Factor> availableFactors, Factor factor) {
		Authenticator authenticator = getAuthenticator(factor);
		if (authenticator != null) {
			availableFactors.add(factor);
		}
	}
	
	/**
	 * Preferences are cleared first, then ADoS authenticators are reset before standard ones. A
	 * failure in one reset is logged and the loop moves on to the next factor.
	 */
	public static void resetAll(Context appContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();

		// clear preferences
		for (String key : prefs.getAll().keySet()) {
			// Only entries whose key starts with extensions. are removed. All other default
			// preferences are kept.
			if (key.startsWith("extensions.")) {
				editor.remove(key);
			}
		}
		// commit writes synchronously, so the removal is on disk before any authenticator reset
		// starts.
		editor.commit();

		// reset authenticators
		List<Factor> availableAdosFactors = getAvailableAdosFactors();
		if (availableAdosFactors.size() > 0) {
			for (Factor factor: availableAdosFactors) {
				try {
					// Looked up again rather than taken from the list. If the authenticator has
					// become unavailable since the list was built, the null result makes reset
					// throw, and the catch below logs it.
					BundleListener authenticator = getAdosAuthenticator(factor);
					authenticator.reset();
				} catch (Exception e) {
					Log.w("ACME", "Failed to reset " + factor + " ADoS authenticator. Message: " + e.getMessage());
				}
			}
		}
		List<Factor> availableFactors = getAvailableFactors();
		if (availableFactors.size() > 0) {
			for (Factor factor: availableFactors) {
				try {
					Authenticator authenticator = getAuthenticator(factor);
					authenticator.reset();
				} catch (Exception e) {
					Log.w("ACME", "Failed to reset " + factor + " authenticator. Message: " + e.getMessage());
				}
			}
		}
	}
	
	
	public static BundleListener getAdosAuthenticator(Factor factor) {
		BundleListener adosAuthenticator = AuthenticatorLoader.getInstance().getAdosAuthenticator(factor);
		if (adosAuthenticator != null && adosAuthenticator.isAvailable()) {
			return adosAuthenticator;
		} else {
			return null;
		}
	}

	public static List<Factor> getAvailableAdosFactors() {
		List<Factor> availableFactors = new ArrayList<Factor>();
		List<Factor> factors = Arrays.asList(Factor.values());
		for (Factor factor: factors) {
			addIfAdosAvailable(availableFactors, factor);
		}
		return availableFactors;
	}
	
	private static void addIfAdosAvailable(List<Factor> availableFactors, Factor factor) {
		Authenticator authenticator = getAdosAuthenticator(factor);
		if (authenticator != null) {
			availableFactors.add(factor);
		}
	}

}
