package com.qualevik.sdk.authenticator;

/**
 * Strings used as keys in a Bundle passed to the Authenticator.
 */
public class AuthenticatorKeys2 {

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

    public static final String LENGTH_MIN = "length.min";

    public static final String LENGTH_MAX = "length.max";


    public static final String TYPE = "type";


    /**
     * Key that indicates whether the passcode policy will apply weak code rules for filtering out obvious weak codes.
     */
    public static final String WEAK_CODES_RULE = "weakcodes";

    public static final String ALLOWED_REG_EX = "allowedRegEx";


    public static final String REQUIRED_REG_EX = "requiredRegEx";

    public static final String DISALLOWED_REG_EX = "disallowedRegEx";

    public static final String MESSAGE = "message";


    public static final String KEYBOARD_TYPE = "keyboardType";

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

    public static final String SILENT_KEY = "silent";

    public static final String SDK_LOCKING = "sdk.locking";

    /**
     * Cancel the authenticator flow if the current activity loses focus.
     */
    public static final String CANCEL_ON_LOSE_FOCUS = "cancelOnLoseFocus";

    public static final String CANCEL_FRAGMENT_ON_AUTH_COMPLETE = "cancelFragmentOnAuthComplete";


    public static final String LENGTH_MIN_ALT = "length.min";
    public static final String LENGTH_MAX_ALT = "length.max";
    public static final String TYPE_ALT = "type";
}
