/*
 * Holder with final fields pairing a timestamp with its source, half the network round trip and
 * milliseconds since sync; TimeProvider sets both numbers to -1 for system-clock readings.
 */
package com.qualevik.sdk.authenticator.time;

import java.util.Date;

public class TrustedTime {

    private final Date time;
    private final TimeSource source;
    private final long roundTripHalf;
    private final long elapsedSinceSync;

    public TrustedTime(Date time, TimeSource source, long roundTripHalf, long elapsedSinceSync) {
        this.time = time;
        this.source = source;
        this.roundTripHalf = roundTripHalf;
        this.elapsedSinceSync = elapsedSinceSync;
    }

    public Date getTime() {
        return time;
    }

    public TimeSource getSource() {
        return source;
    }

    public long getRoundTripHalf() {
        return roundTripHalf;
    }

    public long getElapsedSinceSync() {
        return elapsedSinceSync;
    }
}
