/*
 * Stores the app's FIDO-related settings as typed keys in the default shared preferences of the
 * context held by FidoSdkHolder. FidoSdkHolder.initialise or setContext must therefore run before
 * any accessor here except getLocale(Context). Each getter reads one key and returns a fixed
 * fallback when the key is unset. Each setter opens an editor, writes the value and commits
 * synchronously. String setters go through isBlank, so null or whitespace deletes the key and the
 * matching getter returns its fallback again; int setters instead clamp values below 1. The
 * passcode counter is read from a separate store, through the SDK's PasscodePrefs helper.
 */
package com.telletro.boc.authapp.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Locale;

public final class AppPreferences {
	
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private AppPreferences(){
	}
	
	/**
	 * Defaults to false, so offline fingerprint stays disabled until setOfflineFpAllowed(true) has
	 * been committed.
	 */
	public static boolean isOfflineFpAllowed(){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		boolean flag = preferences.getBoolean("pref_offlineFpAllowed", false);
		
		return flag;
	}
	
	public static void setOfflineFpAllowed(boolean offlineFpAllowed){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		editor.putBoolean("pref_offlineFpAllowed", offlineFpAllowed);
		editor.commit();
	}
	
	/**
	 * This class has no setter for this key, so unless something else writes it the limit is the
	 * fallback 9.
	 */
	public static int getOfflineMaxAttempts(){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getInt("pref_offlineMaxAttempts", 9);
	}


	/**
	 * Returns 0 when the counter was never written or has been reset through
	 * setOfflineCurrentAttempts.
	 */
	public static int getOfflineCurrentAttempts() {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());

		int attempts = preferences.getInt("pref_offlineCurrentAttempts", 0);
		
		return attempts;
	}

	public static void setOfflineCurrentAttempts(int currentAttempts) {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		
		// Every value below 1 is stored as 0, so a decrement past zero, e.g. -1, lands on 0 rather
		// than a negative count.
		if (currentAttempts < 1){
			editor.putInt("pref_offlineCurrentAttempts", 0);
		} else {
			editor.putInt("pref_offlineCurrentAttempts", currentAttempts);
		}
		
		editor.commit();
	}

	public static int getOnlineConnTimeout(){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		// Falls back to 20000 when no timeout has been stored.
		return preferences.getInt("pref_onlineConnTimeout", 20000);
	}

	public static void setOnlineConnTimeout(int timeout){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		// A non-positive timeout does not clamp to 0 as the attempts counter does; it restores the
		// 20000 default instead, e.g. setOnlineConnTimeout(0) stores 20000, so this setter never
		// stores a value below 1.
		if (timeout < 1){
			editor.putInt("pref_onlineConnTimeout", 20000);
		} else {
			editor.putInt("pref_onlineConnTimeout", timeout);
		}
		editor.commit();
	}

	// Passcode counter kept by the Daon SDK
	public static int getPasscodeCounter() {
		// Read through the SDK's PasscodePrefs helper rather than the default preferences, so none
		// of the setters here affect it; clearPasscodeCounter must use the identical key string.
		int attempts = com.qualevik.sdk.authenticator.support.PasscodePrefs.getInt(
				FidoSdkHolder.getContext(), "PREFS_DAON_PasscodeCounter");
	    
		return attempts;
	}
	
	public static void clearPasscodeCounter() {
		// Removes the same key that getPasscodeCounter reads.
		com.qualevik.sdk.authenticator.support.PasscodePrefs.remove(FidoSdkHolder.getContext(), "PREFS_DAON_PasscodeCounter");
	}

	public static String getNativeAaid(){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		// Returns null until setNativeAaid has stored a non-blank value.
		return preferences.getString("pref_native_aaid", null);
	}

	public static void setNativeAaid(String appid){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		// A blank id deletes the key instead of storing whitespace, so getNativeAaid returns null
		// afterwards.
		if (isBlank(appid)){
			editor.remove("pref_native_aaid");
		} else {
			editor.putString("pref_native_aaid", appid);
		}
		editor.commit();
	}

	public static String getAppId(){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getString("pref_appid", null);
	}

	public static void setAppId(String appid){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(appid)){
			editor.remove("pref_appid");
		} else {
			editor.putString("pref_appid", appid);
		}
		editor.commit();
	}

	public static String getKeyId() {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getString("pref_key_id", null);
	}

	/**
	 * pref_key_id and pref_passcode_key_id are separate keys, so clearing one leaves the other
	 * intact.
	 */
	public static void setKeyId(String keyId) {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(keyId)){
			editor.remove("pref_key_id");
		} else {
			editor.putString("pref_key_id", keyId);
		}
		editor.commit();
	}

	public static String getPasscodeKeyId() {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getString("pref_passcode_key_id", null);
	}
	public static void setPasscodeKeyId(String keyId) {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(keyId)){
			editor.remove("pref_passcode_key_id");
		} else {
			editor.putString("pref_passcode_key_id", keyId);
		}
		editor.commit();
	}

	/**
	 * Returns null until setFioKey has stored a non-blank key.
	 */
	public static String getFioKey() {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getString("pref_fio_key", null);
	}
	public static void setFioKey(String key) {
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(key)){
			editor.remove("pref_fio_key");
		} else {
			editor.putString("pref_fio_key", key);
		}
		editor.commit();
	}

	/**
	 * When pref_locale is unset, the code comes from the device locale, and only an exact match
	 * counts: zh_TW gives TC, zh_CN gives SC, and anything else, including zh_HK or en_US, gives
	 * EN.
	 */
	public static String getDefaultLocale(){
		Context context = FidoSdkHolder.getContext();
		Locale currentLocale = context.getResources().getConfiguration().locale;
		String defaultValue = Locale.TAIWAN.equals(currentLocale)?"TC":Locale.CHINA.equals(currentLocale)?"SC":"EN";
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("pref_locale", defaultValue);
	}

	/**
	 * Same logic as getDefaultLocale, but it uses the given context, so it works before
	 * FidoSdkHolder holds one.
	 */
	public static String getLocale(Context context){
		Locale currentLocale = context.getResources().getConfiguration().locale;
		String defaultValue = Locale.TAIWAN.equals(currentLocale)?"TC":Locale.CHINA.equals(currentLocale)?"SC":"EN";
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("pref_locale", defaultValue);
	}

	
	public static void setLocale(String locale){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		// Removing the key makes both locale getters fall back to the device-derived code again.
		if (isBlank(locale)){
			editor.remove("pref_locale");
		} else {
			editor.putString("pref_locale", locale);
		}
		editor.commit();
	}

	public static String getTcUrl(){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		// Returns a built-in fallback address when no URL has been stored.
		return preferences.getString("pref_tcUrl", "http://hk.yahoo.com");
	}

	public static void setTcUrl(String tcUrlParam){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(tcUrlParam)){
			editor.remove("pref_tcUrl");
		} else {
			editor.putString("pref_tcUrl", tcUrlParam);
		}
		editor.commit();
	}

	/**
	 * The key is the prefix plus the channel, so each channel keeps its own date; a null channel
	 * is concatenated as the text null.
	 */
	public static void setLastViewDate(String channel, String date){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(date)){
			editor.remove("PREFS_lastViewDate_"+ channel);
		} else {
			editor.putString("PREFS_lastViewDate_"+ channel, date);

		}
		editor.commit();
	}

	public static String getLastViewDate(String channel){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getString("PREFS_lastViewDate_"+ channel, null);
	}

	/**
	 * Parameters come in the order date then channel, the reverse of setLastViewDate.
	 */
	public static void setRegistrationDate(String date, String channel){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(date)){
			editor.remove("PREFS_registrationDate_"+ channel);
		} else {
			editor.putString("PREFS_registrationDate_"+ channel, date);
		}
		editor.commit();
	}

	public static String getRegistrationDate(String channel){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getString("PREFS_registrationDate_"+ channel, null);
	}

	/**
	 * The list is stored as one opaque string; nothing here parses or splits it.
	 */
	public static void setBlackListAuthenticator(String authenticatorList){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		Editor editor = preferences.edit();
		if (isBlank(authenticatorList)){
			editor.remove("pref_black_list_authenticator");
		} else {
			editor.putString("pref_black_list_authenticator", authenticatorList);
		}
		editor.commit();
	}

	public static String getBlackListAuthenticator(){
		SharedPreferences preferences =   PreferenceManager.getDefaultSharedPreferences(FidoSdkHolder.getContext());
		return preferences.getString("pref_black_list_authenticator", null);
	}

	/**
	 * Trims before checking, so null, an empty string and whitespace-only input like "  " are all
	 * blank, while "a " is not.
	 */
	public static boolean isBlank(String input) {
		return input == null || input.trim().isEmpty();
	}
}
