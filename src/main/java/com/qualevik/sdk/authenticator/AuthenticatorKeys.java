/*
 * String constants used as Bundle keys and values across the authenticators. They cover lock
 * policy, ADoS modes and state, capture payload parts, info fields, OTP settings, UI and keyboard
 * types, and passcode policy rules. Several names share one value, such as WEAK_CODES and
 * WEAK_CODES_RULE, or LENGTH_MIN and LENGTH_MIN_ALT. Either name of such a pair therefore reads
 * and writes the same Bundle entry, and changing one string silently changes the other's meaning.
 */
package com.qualevik.sdk.authenticator;

public class AuthenticatorKeys {

    /**
     * The four lock policy keys share the lock. prefix. The two values after them are stored
     * values rather than keys.
     */
    public static final String LOCK_MAX_ATTEMPTS = "lock.max.attempts";
    public static final String LOCK_MAX_UNLOCKS = "lock.max.unlocks";
    public static final String LOCK_SUSPEND_INIT = "lock.suspend.init";
    public static final String LOCK_SUSPEND_INC = "lock.suspend.inc";
    /**
     * These values are spelled exactly like the Lock constants PERMANENT and TEMPORARY, so
     * Lock.valueOf turns either string into its enum constant.
     */
    public static final String LOCK_PERMANENT = "PERMANENT";
    public static final String LOCK_TEMPORARY = "TEMPORARY";

    /**
     * Unlike the lock policy keys above, these mode values have no dotted prefix.
     */
    public static final String UNLOCK_MODE = "unlock";
    public static final String REENROL_MODE = "reenroll";

    /**
     * AdosSrpPasscodeAuthenticator switches on these ADoS mode values. enrol and verify start a
     * silent session, verifyAndReenrol starts a registration activity instead, and any other value
     * raises an exception.
     */
    public static final String ENROL_MODE = "enrol";
    public static final String VERIFY_MODE = "verify";
    public static final String VERIFY_AND_REENROL_MODE = "verifyAndReenrol";
    public static final String KEY_STORE_ORDER = "keyStoreOrder";
    public static final String KEY_STORE_TYPE = "keyStoreType";
    public static final String DATA_STORE_TYPE = "dataStoreType";

    /**
     * AUTH_STATUS_CODE_VERIFY is AUTH_STATUS_CODE with a .verify suffix. CAPTURE_DATA_VERIFY
     * follows the same pattern for CAPTURE_DATA below.
     */
    public static final String AUTH_STATUS_CODE = "authStatusCode";
    public static final String AUTH_STATUS_CODE_VERIFY = "authStatusCode.verify";
    public static final String RETRIES_REMAINING = "retriesRemaining";

    /**
     * Capture payload keys all share the capture. prefix, so they can be picked out of a mixed
     * Bundle by prefix.
     */
    public static final String CAPTURE_SCHEME_ID = "capture.schemeId";
    public static final String CAPTURE_IV = "capture.iv";
    public static final String CAPTURE_DATA = "capture.data";
    public static final String CAPTURE_DATA_VERIFY = "capture.data.verify";
    public static final String CAPTURE_CDEK = "capture.cdek";

    /**
     * The ADoS state keys here and the mode keys below share the ados. prefix.
     */
    public static final String ADOS_IV = "ados.iv";
    public static final String ADOS_LOCK = "ados.lock";
    public static final String ADOS_LOCK_WAIT = "ados.lock.wait";

    public static final String DATA_ENCRYPTION_KEY = "dek";

    public static final String ADOS_MODE = "ados.mode";
    public static final String ADOS_MODE_HINT = "ados.mode.hint";

    public static final String KEY_ATTESTATION_CHALLENGE = "key.attestation.challenge";
    public static final String KEY_ATTESTATION = "key.attestation";

    /**
     * Info keys share the info. prefix, which keeps them apart from the other entries of the same
     * Bundle.
     */
    public static final String INFO_ERROR_MESSAGE = "info.error.message";
    public static final String INFO_ERROR_CODE = "info.error.code";
    public static final String INFO_ENROL_COUNT = "info.enroll.count";
    public static final String INFO_UNLOCK_COUNT = "info.unlock.count";
    public static final String INFO_LOCKED = "info.locked";
    public static final String INFO_ATTEMPTS = "info.attempts";
    public static final String INFO_TIME = "info.time";

    public static final String SIGN_TIMEOUT = "sign.timeout";

    // Strings used as keys in a Bundle passed to the Authenticator.

    /**
     * Weak codes.
     */
    public static final String WEAK_CODES = "weakcodes";

    public static final String INVALID = "invalid";

    /**
     * Root certificate for OOTP.
     */
    public static final String ROOT_CERT_KEY = "com.qualevik.sdk.ootp.rootCert";

    /**
     * Key chain for OOTP.
     */
    public static final String OOTP_KEY_CHAIN = "ootpKeyChain";

    /**
     * The hashing algorithm to use for OTP.
     */
    public static final String OOTP_ALGORITHM = "ootpAlgorithm";

    /**
     * The time step for TOTP.
     */
    public static final String OOTP_TIME_STEP = "ootpTimeStep";

    /**
     * The length of the OOTP code.
     */
    public static final String OOTP_LENGTH = "ootpLength";

    /**
     * Use transaction UI for OTP.
     */
    public static final String OTP_TRANSACTION_UI = "otpTransactionUI";

    /**
     * ECDH public key for OTP.
     */
    public static final String OTP_ECDH_PUB_KEY = "otp.ecdhPubKey";

    /**
     * Encoding format for OTP_ECDH_PUB_KEY.
     */
    public static final String OTP_ECDH_PUB_KEY_FORMAT = "otp.ecdhPubKeyFormat";

    /**
     * The OOTP code.
     */
    public static final String OTP_VALUE = "otpValue";

    /**
     * Transaction data.
     */
    public static final String TRANSACTION_DATA = "transactionData";


    /**
     * Type of UI to be shown.
     */
    public static final String UI = "ui";

    /**
     * Alphanumeric keyboard.
     */
    public static final String ALPHANUMERIC = "ALPHANUMERIC";

    /**
     * Numeric keyboard.
     */
    public static final String NUMERIC = "NUMERIC";

    /**
     * Alphanumeric extended keyboard.
     */
    public static final String ALPHANUMERIC_EXT = "ALPHANUMERIC_EXT";

    /**
     * Passcode.
     */
    public static final String PASSCODE = "passcode";

    /**
     * Pattern.
     */
    public static final String PATTERN = "pattern";

    /**
     * Face.
     */
    public static final String FACE = "face";


    /**
     * Eye.
     */
    public static final String EYE = "eye";


    /**
     * Finger.
     */
    public static final String FINGER = "finger";

    /**
     * Voice.
     */
    public static final String VOICE = "voice";

    /**
     * Silent.
     */
    public static final String SILENT = "silent";

    /**
     * OTP.
     */
    public static final String OTP = "otp";

    /**
     * These have the same values as LENGTH_MIN_ALT and LENGTH_MAX_ALT below, so a length limit
     * stored under either name is found under both.
     */
    public static final String LENGTH_MIN = "length.min";

    public static final String LENGTH_MAX = "length.max";


    /**
     * Same value as TYPE_ALT, so both names address one entry.
     */
    public static final String TYPE = "type";


    /**
     * Key that indicates whether the passcode policy will apply weak code rules for filtering out obvious weak codes.
     */
    public static final String WEAK_CODES_RULE = "weakcodes";

    /**
     * Regular-expression policy keys. The allowed, required and disallowed rules are stored under
     * separate entries.
     */
    public static final String ALLOWED_REG_EX = "allowedRegEx";


    public static final String REQUIRED_REG_EX = "requiredRegEx";

    public static final String DISALLOWED_REG_EX = "disallowedRegEx";

    public static final String MESSAGE = "message";


    public static final String KEYBOARD_TYPE = "keyboardType";

    /**
     * The character-count keys from here down to REQUIRED_VARIETY_COUNT are plain names without a
     * dotted prefix, like the regex keys above.
     */
    public static final String REQUIRED_DIGIT_COUNT = "requiredDigitCount";

    public static final String REQUIRED_UPPER_CASE_COUNT = "requiredUpperCaseCount";


    public static final String REQUIRED_LOWER_CASE_COUNT = "requiredLowerCaseCount";


    public static final String REQUIRED_SYMBOL_COUNT = "requiredSymbolCount";

    public static final String REQUIRED_VARIETY_COUNT = "requiredVarietyCount";


    public static final String DENY_CONSECUTIVE = "denyConsecutive";


    public static final String VALUE = "value";

    public static final String PLATFORM_API_ONLY = "platformApiOnly";

    public static final String ENROLLMENT_INVALIDATE = "enrollment.invalidate";



    public static final String SILENT_REGISTRATION = "silent.registration";

    /**
     * SILENT_KEY has the same value as SILENT. It is also the entry AdosSrpPasscodeAuthenticator
     * reads as a boolean, with a default of false, to choose its silent flow.
     */
    public static final String SILENT_KEY = "silent";

    public static final String SDK_LOCKING = "sdk.locking";

    /**
     * Cancel the authenticator flow if the current activity loses focus.
     */
    public static final String CANCEL_ON_LOSE_FOCUS = "cancelOnLoseFocus";

    public static final String CANCEL_FRAGMENT_ON_AUTH_COMPLETE = "cancelFragmentOnAuthComplete";


    /**
     * Aliases holding the same strings as LENGTH_MIN, LENGTH_MAX and TYPE. A value put under one
     * name is read back under the other.
     */
    public static final String LENGTH_MIN_ALT = "length.min";
    public static final String LENGTH_MAX_ALT = "length.max";
    public static final String TYPE_ALT = "type";
}
