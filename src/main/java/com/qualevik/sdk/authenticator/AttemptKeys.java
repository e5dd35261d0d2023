package com.qualevik.sdk.authenticator;

/**
 * Attempt attribute keys
 */
public interface AttemptKeys {


    /**
     * The maximum number of attempts overall.
     */
    public static final String GLOBAL_ATTEMPT = "globalAttempt";


    /**
     * The maximum number of attempts per call to the authenticate() method.
     */
    public static final String ATTEMPT = "attempt";



    /**
     * The number of attempts remaining.
     */
    public static final String ATTEMPTS_REMAINING = "attemptsRemaining";


    public static final String ERROR_CODE = "errorCode";

    public static final String SCORE = "score";

    public static final String LOCK_STATUS = "lockStatus";

    public static final String TEMP_LOCK_SECONDS = "tempLockSeconds";


    public static final String USER_ACCOUNT = "userAccount";

    public static final String USER_AUTH_KEY_ID = "userAuthKeyId";
}
