package com.qualevik.fido.client.sdk.operation;

/**
 * Stores the manager ID that each authenticator AAID is bound to.
 */
public interface AaidMidStore {

    /**
     * Return Manager Id that AAID is bound to
     * @param aaid Id of protocol specific authenticator
     * @return Manager Id
     */
    String getMid(String aaid);

    /**
     * Set Manager Id for specific AAID
     * @param aaid Id of protocol specific authenticator
     * @param mid Manager Id to bind to the Authenticator
     */
    void setMid(String aaid, String mid);

}
