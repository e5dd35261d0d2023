package com.qualevik.sdk.authenticator.time;

/**
 * Where a TrustedTime came from: a synchronised NTP clock, or the device clock.
 */
public enum TimeSource {
    NTP, SYSTEM
}
