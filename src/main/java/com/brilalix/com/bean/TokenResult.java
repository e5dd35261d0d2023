/*
 * Holds a token reply with a nested Token object; reaching the string takes
 * getResult().getToken(), and either step may yield null before setters run.
 */
package com.brilalix.com.bean;

/** Reply of getToken1.do: {errorCode, result:{token}}. */
public class TokenResult {
    private String errorCode;
    private Token result;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Token getResult() {
        return result;
    }

    public void setResult(Token result) {
        this.result = result;
    }

    /**
     * Static, so it can be created without an enclosing TokenResult instance.
     */
    public static class Token {
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
