/*
 * Gathers string constants used as preference key names, in a class that cannot be instantiated.
 */
package com.telletro.boc.authapp.http;

public final class PrefKeys {
    /**
     * Private constructor so the class only holds constants.
     */
    private PrefKeys() { }

    public static final String PREF_RELYING_PARTY_URL = "pref_relying_party_url";

    public static final String PREF_FIO_KEY = "pref_fio_key";
    public static final String DEFAULT_KEY = "default_key";
    public static final String PREF_KEY_ID = "pref_key_id";

    public static final String PREF_PASSCODE_KEY_ID = "pref_passcode_key_id";

    public static final String PREF_APPID = "pref_appid";
    public static final String PREF_NATIVE_AAID = "pref_native_aaid";
    public static final String PREF_LOCALE = "pref_locale";
    public static final String PREF_TC_URL = "pref_tcUrl";
    public static final String PREF_OFFLINE_FP_ALLOWED = "pref_offlineFpAllowed";
    public static final String PREF_OFFLINE_MAX_ATTEMPTS = "pref_offlineMaxAttempts";
    public static final String PREF_OFFLINE_CURRENT_ATTEMPTS = "pref_offlineCurrentAttempts";
    public static final String PREF_ONLINE_CONN_TIMEOUT = "pref_onlineConnTimeout";

    /**
     * These three keys use an uppercase PREFS_ prefix, unlike the lowercase pref_ keys above, so
     * key prefixes are not uniform across the class.
     */
    public static final String PREFS_DAON_PASSCODE_COUNTER = "PREFS_DAON_PasscodeCounter";
    public static final String PREFS_REGISTRATION_DATE = "PREFS_registrationDate";
    public static final String PREFS_LAST_VIEW_DATE = "PREFS_lastViewDate";

    public static final String PREF_BLACK_LIST_AUTHENTICATOR = "pref_black_list_authenticator";
}
