/*
 * Read-only apart from two setters: fidoBioAuthenticationResponse and controlTS can be overwritten
 * after the reply is read, while the code, message and encOTP have getters only.
 * fidoBioResponseCode is an Integer that starts null, so check it for null before comparing or
 * unboxing it.
 */
package com.telletro.boc.sotp.model;

/**
 * The server's verdict on a soft-token authentication, with the encrypted OTP seed and control time.
 */
public class SoftTokenAuthenticationResponseResponse {

    private String fidoBioAuthenticationResponse;
    private Integer fidoBioResponseCode;
    private String fidoBioResponseMsg;
    private String encOTP;
    private String controlTS;

    public String getFidoBioAuthenticationResponse() {
        return fidoBioAuthenticationResponse;
    }

    public void setFidoBioAuthenticationResponse(String fidoBioAuthenticationResponse) {
        this.fidoBioAuthenticationResponse = fidoBioAuthenticationResponse;
    }

    public Integer getFidoBioResponseCode() {
        return fidoBioResponseCode;
    }

    public String getFidoBioResponseMsg() {
        return fidoBioResponseMsg;
    }

    public String getEncOTP() {
        return encOTP;
    }

    public String getControlTS() {
        return controlTS;
    }

    public void setControlTS(String controlTS) {
        this.controlTS = controlTS;
    }
}
