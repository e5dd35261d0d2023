/*
 * Maps an OTP algorithm identifier to the names the JCA expects for the elliptic curve, the HMAC
 * and the message digest. OOTPSha256 is the only identifier recognised. Any other name throws
 * NoSuchAlgorithmException, and a null name throws NullPointerException from the string switch.
 */
package com.qualevik.sdk.authenticator.otp;

import java.security.NoSuchAlgorithmException;

public class OtpAlgorithms {

    public static String getCurveName(String algorithmName) throws NoSuchAlgorithmException {
        switch (algorithmName) {
            case "OOTPSha256":
                return "secp256r1"; // equivalent to prime256v1

            default:
                throw new NoSuchAlgorithmException("No such algorithm: " + algorithmName);
        }
    }

    public static String getMacAlgorithm(String algorithmName) throws NoSuchAlgorithmException {
        switch (algorithmName) {
            case "OOTPSha256":
                return "HmacSHA256";

            default:
                throw new NoSuchAlgorithmException("No such algorithm: " + algorithmName);
        }
    }

    public static String getDigestAlgorithm(String algorithmName) throws NoSuchAlgorithmException {
        switch (algorithmName) {
            case "OOTPSha256":
                return "SHA-256";

            default:
                throw new NoSuchAlgorithmException("No such algorithm: " + algorithmName);
        }
    }
}
