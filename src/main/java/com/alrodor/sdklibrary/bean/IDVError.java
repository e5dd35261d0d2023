/*
 * Holds an immutable code and message pair; the two predefined errors are shared static instances,
 * and further ones can be made with the public constructor.
 */
package com.alrodor.sdklibrary.bean;

/**
 * An error of the embedded capture view: code and message.
 */
public class IDVError {

    public static final IDVError LICESEN_ERROR = new IDVError("DJ029", "SDK ERROR");
    public static final IDVError INVALID_OS = new IDVError("DJ030", "Invalid version");

    private final String code;
    private final String message;

    public IDVError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
