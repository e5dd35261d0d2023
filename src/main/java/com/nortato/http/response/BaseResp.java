package com.nortato.http.response;

/** Common frame of the launch-flow replies: {errorCode, errorMessage, result}. */
public class BaseResp {
    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
