/*
 * Holds one integer result code; handleResult treats zero as success.
 */
package com.qualevik.sdk.authenticator.capture;

public class AuthResult {

    private final int code;

    AuthResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
