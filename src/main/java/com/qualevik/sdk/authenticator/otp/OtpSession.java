/*
 * Per-uauth OTP state, saved and loaded as JSON with Gson.
 */
package com.qualevik.sdk.authenticator.otp;

public class OtpSession {
    String ecdhPublicKey;
    String ecdhPublicKeyFormat;
    String seed;
    String peerPublicKey;
    String algorithm;
    int timeStep;
    int length;
}
