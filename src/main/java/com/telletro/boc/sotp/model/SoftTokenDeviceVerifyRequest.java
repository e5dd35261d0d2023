/*
 * Write-only request with six String setters and no getters, so every field stays null until set.
 * It holds the same os, brand, model, appId and authType fields as DeviceInfo, plus a fioId.
 */
package com.telletro.boc.sotp.model;

/**
 * Device details the server checks before soft-token use.
 */
public class SoftTokenDeviceVerifyRequest {

    private String os;
    private String brand;
    private String model;
    private String appId;
    private String authType;
    private String fioId;

    public void setOs(String os) {
        this.os = os;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setFioId(String fioId) {
        this.fioId = fioId;
    }
}
