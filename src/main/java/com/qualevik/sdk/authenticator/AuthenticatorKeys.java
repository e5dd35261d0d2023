package com.qualevik.sdk.authenticator;

/**
 * Bundle and preference key names. Lookups match the exact text, so changing a value breaks
 * reading anything stored or sent under the old one.
 */
public class AuthenticatorKeys {

    public static final String LOCK_MAX_ATTEMPTS = "lock.max.attempts";
    public static final String LOCK_MAX_UNLOCKS = "lock.max.unlocks";
    public static final String LOCK_SUSPEND_INIT = "lock.suspend.init";
    public static final String LOCK_SUSPEND_INC = "lock.suspend.inc";
    public static final String LOCK_PERMANENT = "PERMANENT";
    public static final String LOCK_TEMPORARY = "TEMPORARY";

    public static final String UNLOCK_MODE = "unlock";
    /**
     * The spellings differ on purpose: "reenroll" here, "enrol" below. Keep each as it is.
     */
    public static final String REENROL_MODE = "reenroll";

    /**
     * Compared exactly, case included, with the mode read from the options in
     * AdosSrpPasscodeAuthenticator.
     */
    public static final String ENROL_MODE = "enrol";
    public static final String VERIFY_MODE = "verify";
    public static final String VERIFY_AND_REENROL_MODE = "verifyAndReenrol";
    public static final String KEY_STORE_ORDER = "keyStoreOrder";
    public static final String KEY_STORE_TYPE = "keyStoreType";
    public static final String DATA_STORE_TYPE = "dataStoreType";

    public static final String AUTH_STATUS_CODE = "authStatusCode";
    public static final String AUTH_STATUS_CODE_VERIFY = "authStatusCode.verify";
    public static final String RETRIES_REMAINING = "retriesRemaining";

    public static final String CAPTURE_SCHEME_ID = "capture.schemeId";
    public static final String CAPTURE_IV = "capture.iv";
    public static final String CAPTURE_DATA = "capture.data";
    public static final String CAPTURE_DATA_VERIFY = "capture.data.verify";
    public static final String CAPTURE_CDEK = "capture.cdek";

    public static final String ADOS_IV = "ados.iv";
    public static final String ADOS_LOCK = "ados.lock";
    public static final String ADOS_LOCK_WAIT = "ados.lock.wait";

    public static final String DATA_ENCRYPTION_KEY = "dek";

    public static final String ADOS_MODE = "ados.mode";
    public static final String ADOS_MODE_HINT = "ados.mode.hint";

    public static final String KEY_ATTESTATION_CHALLENGE = "key.attestation.challenge";
    public static final String KEY_ATTESTATION = "key.attestation";

    public static final String INFO_ERROR_MESSAGE = "info.error.message";
    public static final String INFO_ERROR_CODE = "info.error.code";
    public static final String INFO_ENROL_COUNT = "info.enroll.count";
    public static final String INFO_UNLOCK_COUNT = "info.unlock.count";
    public static final String INFO_LOCKED = "info.locked";
    public static final String INFO_ATTEMPTS = "info.attempts";
    public static final String INFO_TIME = "info.time";

    public static final String SIGN_TIMEOUT = "sign.timeout";
}
