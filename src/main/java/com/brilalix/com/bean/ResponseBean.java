/*
 * Generic reply frame whose result type is fixed by the type argument the caller chooses; all
 * three fields start null and are filled through setters.
 */
package com.brilalix.com.bean;

/** Common reply frame of the bank's api: {errorCode, errorMessage, result}. */
public class ResponseBean<T> {
    /**
     * errorCode is a String, so success checks compare text, not numbers.
     */
    private String errorCode;
    private String errorMessage;
    private T result;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
