/*
 * Sends one client request over UDP and turns the reply into a corrected wall-clock time. query
 * stamps the local send time into a 48-byte packet with writeTimestamp, then decodes the reply's
 * three server timestamps with readNtpTime, which builds on readTimestamp. The three fields are
 * read through getters and are meaningful only after query has returned true on the same instance.
 */
package com.qualevik.sdk.authenticator.time;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * NTP client that queries an NTP server via UDP for the UTC time,
 * compensating for network latency.
 */
public class NtpClient {

    private long trustedTime;
    private long elapsedAtSync;
    private long roundTripDelay;

    /**
     * Reads four bytes at offset as a big-endian unsigned 32-bit value; each negative Java byte is
     * mapped to its unsigned form, e.g. 0xC0 (-64) gives 0x40 + 128 = 192.
     */
    private long readTimestamp(byte[] buffer, int offset) {
        int seconds = buffer[offset];
        if ((seconds & 0x80) == 0x80) {
            seconds = (0xFF & (seconds & 0x7F)) + 128;
        }
        long secondsOfMillis = ((long)seconds) << 24;

        int minutes = buffer[offset + 1];
        if ((minutes & 0x80) == 0x80) {
            minutes = (0xFF & (minutes & 0x7F)) + 128;
        }
        long fraction = ((long)minutes) << 16;

        int hours = buffer[offset + 2];
        if ((hours & 0x80) == 0x80) {
            hours = (0xFF & (hours & 0x7F)) + 128;
        }
        fraction = fraction + (((long)hours) << 8);

        int millis = buffer[offset + 3];
        if ((millis & 0x80) == 0x80) {
            millis = (0xFF & (millis & 0x7F)) + 128;
        }
        fraction = fraction + (long)millis;
        return secondsOfMillis + fraction;
    }

    /**
     * Splits millis into whole seconds and leftover milliseconds; e.g. 1500 gives seconds 1 and
     * fraction 500, which becomes 500 * 2^32 / 1000 = 0x80000000, written as 0x80, 0x00, 0x00.
     */
    private void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000L;
        long fraction = millis - seconds * 1000L;

        // NTP time is in seconds since 1900; add the offset between 1900 and 1970.
        seconds += 0x83AA7E80L;

        // Write seconds in big endian format
        buffer[offset++] = (byte)(seconds >> 24);
        buffer[offset++] = (byte)(seconds >> 16);
        buffer[offset++] = (byte)(seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        // NTP time unit is in 1/2^32 seconds
        long frac = fraction * 4294967296L / 1000L;
        buffer[offset++] = (byte)(frac >> 24);
        buffer[offset++] = (byte)(frac >> 16);
        buffer[offset++] = (byte)(frac >> 8);
        // The lowest fraction byte comes from Math.random() instead of from frac.
        buffer[offset++] = (byte)(Math.random() * 255.0);
    }

    /**
     * Inverse of writeTimestamp: removes the 1900-to-1970 offset, then adds the fraction scaled to
     * milliseconds, so a fraction word of 0x80000000 adds 500 ms.
     */
    private long readNtpTime(byte[] buffer, int offset) {
        return (readTimestamp(buffer, offset) - 0x83AA7E80L) * 1000L
                + readTimestamp(buffer, offset + 4) * 1000L / 4294967296L;
    }

    public long getTrustedTime() {
        return trustedTime;
    }

    public boolean query(String server, int timeout) {

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(server);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // LI: 0 (no warning); VN: 3; Mode: 3 (client)
            buffer[0] = 0x1B;
            long nowMillis = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();

            writeTimestamp(buffer, 40, nowMillis);
            socket.send(request);
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            long responseTicks = SystemClock.elapsedRealtime();
            long deviceRoundTripDelay = responseTicks - requestTicks;

            // Local wall-clock time at the moment the response arrived
            long deviceDelayAdjustedNowMillis = nowMillis + deviceRoundTripDelay;

            // The reply overwrites the request buffer: offset 24 holds the server's copy of the
            // request's transmit time, 32 when the server received it, 40 when it replied.
            long originateTime = readNtpTime(buffer, 24);
            long receiveTime = readNtpTime(buffer, 32);
            long transmitTime = readNtpTime(buffer, 40);

            // Clock offset: ((receive - originate) + (transmit - local response time)) / 2
            long offset = (receiveTime - originateTime + (transmitTime - deviceDelayAdjustedNowMillis)) / 2;

            // Example: originate 1000, receive 1600, transmit 1610 and local response time 1100
            // give offset (600 + 510) / 2 = 555, so trustedTime is 1655.
            trustedTime = deviceDelayAdjustedNowMillis + offset;

            elapsedAtSync = responseTicks;
            // Removes the server's hold time from the device-measured delay; in the example above,
            // 100 minus 10 gives 90 ms.
            roundTripDelay = deviceRoundTripDelay - (transmitTime - receiveTime); // network round trip time

        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    public long getElapsedAtSync() {
        return elapsedAtSync;
    }

    public long getRoundTripDelay() {
        return roundTripDelay;
    }
}
