/*
 * Plain error value carrying a numeric code and message, plus optional FIDO-side message, response
 * message and response code. The static constants are predefined errors that the tasks and
 * post-execute handlers in this package pass to callbacks or wrap in exceptions. The fields are
 * filled either by the two-argument constructor or by the setters.
 */
package com.telletro.boc.authapp.model;

import java.io.Serializable;

/**
 * Serializable, so an instance can be put in a Bundle or Intent extra. All fields are either
 * strings, an int or a boxed Long, so serialization of an instance needs nothing beyond this
 * class.
 */
public class Error  implements Serializable {
    /**
     * The constants are public, static and not final, and each is one shared mutable instance.
     * Calling a setter on one changes it for every later user of that constant. Most codes are in
     * the 800s, but SDK_NOT_INITIALIZE uses 160 and USER_CANCEL_REGISTRATION uses 3.
     */
    public static Error USER_NOT_YET_REGISTER = new Error(800, "No user registered");
    public static Error SDK_NOT_INITIALIZE = new Error(160, "SDK not initialize");
    public static Error DEVICE_TOKEN_NOT_PROVIDED = new Error(801, "The device token must be provided");
    public static Error SERVER_RESPONSE_NOT_FOUND = new Error(802, "No valid response from server");
    public static Error FINGERPRINT_NOT_FOUND = new Error(805, "No fingerprint enrolled");
    public static Error AUTHENTICATOR_NOT_FOUND = new Error(807, "No authenticator found");
    public static Error FINGERPRINT_CHANGED = new Error(808, "FingerPrint changed");
    public static Error NO_TRANSACTION = new Error(809, "No transaction");
    public static Error INCOMPATIBLE_DEVICE = new Error(810, "Incompatible device");
    public static Error CANNOT_GENERATE_RSA_KEYPAIR = new Error(812, "Cannot generate RSA key pair");
    public static Error OFFLINE_MAX_ATTEMPTS = new Error(815, "Offline authentication max attempts");
    public static Error INVALID_AUTH_TYPE = new Error(816, "Invalid Authenticator Type");
    public static Error FORGET_PASSCODE = new Error(820, "Forget Mobile Token Passcode");
    public static Error USER_CANCEL_REGISTRATION = new Error(3, "The user cancelled the action");
    public static Error EMPTY_USAGE_CODE = new Error(821, "Empty usage code");
    public static Error USER_ACCOUNT_LOCKED = new Error(822, "User account is locked");
    public static Error DEVICE_CHECKING_ERROR = new Error(823, "Device list checking error");
    public static Error SWITCH_SMS_OTP_AUTH = new Error(824, "Switch to SMS OTP authentication");
    public static Error RESET_MOBILE_TOKEN = new Error(826, "Reset Mobile Token Passcode");
    public static Error FP_AUTHENTICATOR_BLACK_LIST = new Error(827, "Fingerprint authenticator in black list");
    public static Error BOTH_AUTHENTICATOR_BLACK_LIST= new Error(828, "Fingerprint and Pin authenticator in black list ");

    private int code;
    private String message;
    /**
     * The three FIDO fields are never set by either constructor, so they stay null until a setter
     * is called. toString does not include them.
     */
    private String fidoMessage;
    private String fidoResponseMsg;
    private Long fidoResponseCode;



    /**
     * Leaves code at 0 and message null; callers fill it through the setters.
     */
    public Error() {

    }
    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getFidoMessage() {
        return fidoMessage;
    }

    public Long getFidoResponseCode() {
        return fidoResponseCode;
    }

    public String getFidoResponseMsg() {
        return fidoResponseMsg;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFidoMessage(String fidoMessage) {
        this.fidoMessage = fidoMessage;
    }

    public void setFidoResponseCode(Long fidoResponseCode) {
        this.fidoResponseCode = fidoResponseCode;
    }

    public void setFidoResponseMsg(String fidoResponseMsg) {
        this.fidoResponseMsg = fidoResponseMsg;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Example: USER_NOT_YET_REGISTER prints as "Code: 800 Message: No user registered".
     */
    @Override
    public String toString() {
        return "Code: " + getCode() + " Message: " + getMessage();
    }
}
