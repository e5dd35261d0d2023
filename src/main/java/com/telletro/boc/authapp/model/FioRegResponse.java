/*
 * A setter-only holder for the app's answer to a FIO registration. Some fields describe the device
 * and app: customer number, channel, build model, app id, token and platform. The rest carry the
 * FIO id, two challenge ids and the silent and fingerprint UAF Reg responses.
 */
package com.telletro.boc.authapp.model;

/**
 * The app's answer to a FIO registration challenge: device details and both UAF Reg responses.
 */
public class FioRegResponse {

    /**
     * Every field starts null and changes only through its setter; nothing here checks that all of
     * them are set.
     */
    private String cin;
    private String channel;
    private String buildModel;
    private String appId;
    private String deviceToken;
    private Platform platform;
    private String fioId;
    private String silentRegistrationChallengeId;
    private String registrationChallengeId;
    /**
     * The silent and fingerprint Reg responses are set separately, so one can be present while the
     * other is still null.
     */
    private String fidoSilentRegistrationResponse;
    private String fidoRegistrationResponse;

    public void setCin(String cin) {
        this.cin = cin;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setBuildModel(String buildModel) {
        this.buildModel = buildModel;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setFioId(String fioId) {
        this.fioId = fioId;
    }

    public void setSilentRegistrationChallengeId(String silentRegistrationChallengeId) {
        this.silentRegistrationChallengeId = silentRegistrationChallengeId;
    }

    public void setRegistrationChallengeId(String registrationChallengeId) {
        this.registrationChallengeId = registrationChallengeId;
    }

    public void setFidoSilentRegistrationResponse(String fidoSilentRegistrationResponse) {
        this.fidoSilentRegistrationResponse = fidoSilentRegistrationResponse;
    }

    public void setFidoRegistrationResponse(String fidoRegistrationResponse) {
        this.fidoRegistrationResponse = fidoRegistrationResponse;
    }
}
