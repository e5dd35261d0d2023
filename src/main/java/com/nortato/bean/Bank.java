/*
 * One bank's three Env sections, behind getters only; each may be null.
 */
package com.nortato.bean;

public class Bank {
    private Env SIT;
    private Env UAT;
    private Env PROD;

    public Env getSIT() {
        return SIT;
    }

    public Env getUAT() {
        return UAT;
    }

    public Env getPROD() {
        return PROD;
    }
}
