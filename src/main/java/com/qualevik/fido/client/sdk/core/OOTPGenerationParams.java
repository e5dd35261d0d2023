/*
 * Holds the inputs to generateOOTP(): app ID, username, authenticator filter and generation mode.
 * They are set once in the constructor into final fields and read back through getters. Nothing is
 * checked or defaulted here, so null values reach the code that reads them unchanged.
 */
package com.qualevik.fido.client.sdk.core;

/** Parameters of generateOOTP(). */
public class OOTPGenerationParams {
    private final String appID;
    private final String username;
    private final IFidoSdk.AuthenticatorFilter authenticatorFilter;
    private final IFidoSdk.OOTPGenerationMode mode;

    public OOTPGenerationParams(String appID, String username, IFidoSdk.AuthenticatorFilter authenticatorFilter,
                                IFidoSdk.OOTPGenerationMode mode) {
        this.appID = appID;
        this.username = username;
        this.authenticatorFilter = authenticatorFilter;
        this.mode = mode;
    }

    public String getAppID() { return appID; }
    public String getUsername() { return username; }
    public IFidoSdk.AuthenticatorFilter getAuthenticatorFilter() { return authenticatorFilter; }
    public IFidoSdk.OOTPGenerationMode getMode() { return mode; }
}
