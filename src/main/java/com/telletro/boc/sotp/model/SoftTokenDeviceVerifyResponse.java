/*
 * Read-only result with primitive fields, so an unset result reads false and an unset code reads
 * 0.
 */
package com.telletro.boc.sotp.model;

/**
 * The server's device check result.
 */
public class SoftTokenDeviceVerifyResponse {

    private boolean result;
    private int code;
    private String message;

    public boolean getResult() {
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
