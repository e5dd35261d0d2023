/*
 * Holds the registration verdict as two parallel sets of fields, one for the silent registration
 * and one for the normal one, each with a confirmation, a code and a message. It has getters only,
 * so its values come from whatever fills it from the server reply. The codes are Integer and start
 * null, so unboxing an unset one throws.
 */
package com.telletro.boc.authapp.model;

/**
 * The server's verdict on a FIO registration: confirmations and response codes for both UAF registrations.
 */
public class FioRegResponseResponse {

    private String fioId;
    private String fidoSilentRegistrationConfirmation;
    private Integer fidoSilentResponseCode;
    private String fidoSilentResponseMsg;
    private String fidoRegistrationConfirmation;
    private Integer fidoResponseCode;
    private String fidoResponseMsg;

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
}
