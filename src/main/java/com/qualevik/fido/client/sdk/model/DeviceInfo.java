/*
 * Immutable record of device and app details. All eight values are set once in the constructor and
 * are exposed only through getters, so an instance can be passed around without being changed.
 */
package com.qualevik.fido.client.sdk.model;

/** Device details reported by getStatus(). */
public class DeviceInfo {
    private final String appId;
    private final String deviceId;
    private final String make;
    private final String model;
    private final String name;
    private final String notificationToken;
    private final String osVersion;
    private final String sdkVersion;

    /**
     * Takes eight Strings in a fixed order; swapping two, such as make and model, still compiles,
     * so callers must keep this parameter order. Null values are stored as given.
     */
    public DeviceInfo(String appId, String deviceId, String make, String model, String name,
                      String notificationToken, String osVersion, String sdkVersion) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.make = make;
        this.model = model;
        this.name = name;
        this.notificationToken = notificationToken;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
    }

    public String getAppId() { return appId; }
    public String getDeviceId() { return deviceId; }
    public String getMake() { return make; }
    public String getModel() { return model; }
    public String getName() { return name; }
    public String getNotificationToken() { return notificationToken; }
    public String getOsVersion() { return osVersion; }
    public String getSdkVersion() { return sdkVersion; }
}
