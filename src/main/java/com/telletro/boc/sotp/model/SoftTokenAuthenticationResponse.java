/*
 * Carries the signed answer, the request id it answers and the device details. The id, the signed
 * response and deviceInfo can be read back as well as set, while the device token can only be set.
 * Every field starts null until set.
 */
package com.telletro.boc.sotp.model;

/**
 * The app's biometric or passcode UAF Auth response for a soft-token OTP.
 */
public class SoftTokenAuthenticationResponse {

    private String deviceToken;
    private String bioAuthenticationRequestId;
    private String fidoBioAuthenticationResponse;
    private DeviceInfo deviceInfo;

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getBioAuthenticationRequestId() {
        return bioAuthenticationRequestId;
    }

    public void setBioAuthenticationRequestId(String bioAuthenticationRequestId) {
        this.bioAuthenticationRequestId = bioAuthenticationRequestId;
    }

    public String getFidoBioAuthenticationResponse() {
        return fidoBioAuthenticationResponse;
    }

    public void setFidoBioAuthenticationResponse(String fidoBioAuthenticationResponse) {
        this.fidoBioAuthenticationResponse = fidoBioAuthenticationResponse;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
