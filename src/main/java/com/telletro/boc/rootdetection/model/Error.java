/*
 * Fixed catalogue of root-detection findings as shared instances whose two fields are final and
 * set once by the constructor. The ten constants use codes 1001 to 1010 in declaration order.
 * Because it is Serializable, a finding can be written with Java serialization. It does not
 * override equals, so two Errors with the same code are different objects; compare getCode()
 * rather than references.
 */
package com.telletro.boc.rootdetection.model;

import java.io.Serializable;

/**
 * One root-detection finding: the check that fired, as a code (also the screen's result code) and
 * a message.
 */
public class Error implements Serializable {

    public static final Error ROOT_MANAGEMENT_APPS = new Error(1001, "Root management apps installed");
    public static final Error POTENTIALLY_DANGEROUS_APPS = new Error(1002, "Potentially dangerous apps installed");
    public static final Error TEST_KEYS = new Error(1003, "Build signed with test keys");
    public static final Error BUSYBOX_BINARY = new Error(1004, "BusyBox binary found");
    public static final Error SU_BINARY = new Error(1005, "su binary found");
    public static final Error SU_EXISTS = new Error(1006, "su command runs");
    public static final Error RW_PATHS = new Error(1007, "System paths writable");
    public static final Error DANGEROUS_PROPS = new Error(1008, "Dangerous system properties");
    public static final Error ROOT_NATIVE = new Error(1009, "Native root check found su");
    public static final Error ROOT_CLOAKING_APPS = new Error(1010, "Root cloaking apps installed");

    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
