package com.qualevik.sdk.authenticator.support;

/**
 * Checks a passcode against the list of weak codes: a comma separated list such as
 * "1234,0000,1111".
 */
public class PasscodeWeakChecker {

    public static boolean isWeak(String weakCodes, String passcode) {
        if (weakCodes == null || passcode == null) {
            return false;
        }
        for (String code : weakCodes.split(",")) {
            if (code.trim().equals(passcode)) {
                return true;
            }
        }
        return false;
    }
}
