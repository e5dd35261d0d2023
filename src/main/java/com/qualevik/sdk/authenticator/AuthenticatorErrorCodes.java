/*
 * Integer error codes for authenticators, added on top of StatusCodes. NO_ERROR is 0, and the
 * authenticator errors run consecutively from 2000 to 2011; for example, ERROR_NO_KEYS is 2005.
 */
package com.qualevik.sdk.authenticator;

import com.qualevik.sdk.fingerprint.StatusCodes;

public interface AuthenticatorErrorCodes extends StatusCodes {

    int NO_ERROR = 0;
    int ERROR_NOT_INITIALIZED = 2000;
    int ERROR_INVALID_ARGUMENT = 2001;
    int ERROR_KEY_NOT_FOUND = 2002;
    int ERROR_KEY_GENERATION = 2003;
    int ERROR_SIGNING = 2004;
    int ERROR_NO_KEYS = 2005;
    int ERROR_LOCKED = 2006;
    int ERROR_CAPTURE = 2007;
    int ERROR_TIMEOUT = 2008;
    int ERROR_CANCELLED = 2009;
    int ERROR_UNSUPPORTED = 2010;
    int ERROR_SERVER = 2011;

}
