/*
 * Keeps six independent boolean flags, each false until set, with plain is/set accessors and no
 * coordination between them: setting one never clears another, so several can be true at once.
 */
package com.brilalix.com.bean;

public class FidoBean {

    /**
     * Each field keeps an is prefix that its setter drops, so the JavaBeans property is
     * enteringFingerprintPolicy while the field is isEnteringFingerprintPolicy; a mapper that
     * reads fields and one that reads accessors see different names.
     */
    private boolean isEnteringFingerprintPolicy = false;
    private boolean isEnteringFingerprintRegChallenge = false;
    /**
     * This name is spelled FioId in the field and in both accessors, and callers must use that
     * exact spelling.
     */
    private boolean isGettingFioId = false;
    private boolean isDeregisteringFingerprint = false;
    private boolean isEnteringFingerprintAuth = false;
    private boolean isEnteringFingerprintReg = false;

    public boolean isDeregisteringFingerprint() {
        return isDeregisteringFingerprint;
    }

    public boolean isEnteringFingerprintAuth() {
        return isEnteringFingerprintAuth;
    }

    public boolean isEnteringFingerprintPolicy() {
        return isEnteringFingerprintPolicy;
    }

    public boolean isEnteringFingerprintReg() {
        return isEnteringFingerprintReg;
    }

    public boolean isEnteringFingerprintRegChallenge() {
        return isEnteringFingerprintRegChallenge;
    }

    public boolean isGettingFioId() {
        return isGettingFioId;
    }

    public void setDeregisteringFingerprint(boolean deregisteringFingerprint) {
        isDeregisteringFingerprint = deregisteringFingerprint;
    }

    public void setEnteringFingerprintAuth(boolean enteringFingerprintAuth) {
        isEnteringFingerprintAuth = enteringFingerprintAuth;
    }

    public void setEnteringFingerprintPolicy(boolean enteringFingerprintPolicy) {
        isEnteringFingerprintPolicy = enteringFingerprintPolicy;
    }

    public void setEnteringFingerprintReg(boolean enteringFingerprintReg) {
        isEnteringFingerprintReg = enteringFingerprintReg;
    }

    public void setEnteringFingerprintRegChallenge(boolean enteringFingerprintRegChallenge) {
        isEnteringFingerprintRegChallenge = enteringFingerprintRegChallenge;
    }

    public void setGettingFioId(boolean gettingFioId) {
        isGettingFioId = gettingFioId;
    }
}
