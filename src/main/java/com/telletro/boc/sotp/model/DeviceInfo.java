/*
 * Write-only device details with setters and no getters, so each field stays null until set.
 * SoftTokenAuthenticationResponse and SoftTokenRegResponse carry this type through setDeviceInfo.
 */
package com.telletro.boc.sotp.model;

/**
 * Device details sent with a soft-token authentication or registration.
 */
public class DeviceInfo {

    private String os;
    private String brand;
    private String model;
    private String authType;
    private String appId;

    public void setOs(String os) {
        this.os = os;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
