/*
 * Returns NTP-corrected time with its delay and age when the singleton exists and has synced,
 * otherwise device time with both set to -1.
 */
package com.qualevik.sdk.authenticator.time;

import java.util.Date;

public class TimeProvider {

    public static TrustedTime getCurrentTime() {
        NtpTimeSource ntp = NtpTimeSource.getInstance();
        if (ntp != null && ntp.isSynced()) {
            return new TrustedTime(new Date(ntp.getCurrentTrustedMillis()), TimeSource.NTP, ntp.getRoundTripHalf(), ntp.getElapsedSinceSync());
        } else {
            return new TrustedTime(new Date(), TimeSource.SYSTEM, -1L, -1L);
        }
    }
}
