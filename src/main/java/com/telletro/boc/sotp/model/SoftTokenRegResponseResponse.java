/*
 * Read-only registration verdict: all thirteen fields have getters and none has a setter. As in
 * FioRegResponseResponse, the silent and normal registrations each report a confirmation, an
 * Integer code and a message. This reply adds two key ids, an app id, an AAID for the key id and
 * the encrypted pre-OTP.
 */
package com.telletro.boc.sotp.model;

/**
 * The server's verdict on a soft-token registration, with the keys and the encrypted pre-OTP.
 */
public class SoftTokenRegResponseResponse {

    /**
     * Primitive, so it reads false when unset.
     */
    private boolean newRegInd;
    private String fioId;
    private String fidoSilentRegistrationConfirmation;
    /**
     * Both codes are Integer and start null, so check them for null before unboxing.
     */
    private Integer fidoSilentResponseCode;
    private String fidoSilentResponseMsg;
    private String fidoRegistrationConfirmation;
    private Integer fidoResponseCode;
    private String fidoResponseMsg;
    private String keyId;
    private String passcodeKeyId;
    private String appId;
    private String aaidForKeyId;
    private String encOTP;

    public boolean isNewRegInd() {
        return newRegInd;
    }

    public String getFioId() {
        return fioId;
    }

    public String getFidoSilentRegistrationConfirmation() {
        return fidoSilentRegistrationConfirmation;
    }

    public Integer getFidoSilentResponseCode() {
        return fidoSilentResponseCode;
    }

    public String getFidoSilentResponseMsg() {
        return fidoSilentResponseMsg;
    }

    public String getFidoRegistrationConfirmation() {
        return fidoRegistrationConfirmation;
    }

    public Integer getFidoResponseCode() {
        return fidoResponseCode;
    }

    public String getFidoResponseMsg() {
        return fidoResponseMsg;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getPasscodeKeyId() {
        return passcodeKeyId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAaidForKeyId() {
        return aaidForKeyId;
    }

    public String getEncOTP() {
        return encOTP;
    }
}
