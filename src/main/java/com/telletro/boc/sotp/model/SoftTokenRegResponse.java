/*
 * Write-only answer to the registration challenge: every field has a setter, and only deviceInfo
 * can be read back. It mirrors SoftTokenRegRequestResponse in pairs, with a challenge id and a
 * signed response for the silent registration and another pair for the normal one, plus fioId and
 * newRegInd. It also carries the device context: asKey and channel as in SoftTokenRegRequest,
 * build model, app id, device token, platform and DeviceInfo.
 */
package com.telletro.boc.sotp.model;

/**
 * The app's answer to a soft-token registration challenge.
 */
public class SoftTokenRegResponse {

    private String asKey;
    private String channel;
    private String buildModel;
    private String appId;
    private String deviceToken;
    /**
     * Fully qualified because Platform is in the authapp model package; AOS is its only value, and
     * the field is null until set.
     */
    private com.telletro.boc.authapp.model.Platform platform;
    private DeviceInfo deviceInfo;
    private String fioId;
    /**
     * Primitive, so it reads false unless set to true.
     */
    private boolean newRegInd;
    private String silentRegistrationChallengeId;
    private String registrationChallengeId;
    private String fidoSilentRegistrationResponse;
    private String fidoRegistrationResponse;

    public void setAsKey(String asKey) {
        this.asKey = asKey;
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

    public void setPlatform(com.telletro.boc.authapp.model.Platform platform) {
        this.platform = platform;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setFioId(String fioId) {
        this.fioId = fioId;
    }

    public void setNewRegInd(boolean newRegInd) {
        this.newRegInd = newRegInd;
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
