/*
 * Process-wide holder of the last successful NTP result, exposed as a trusted clock. The first
 * getInstance(Context, Bundle) call fixes the server and timeout; syncWithServer runs an NtpClient
 * query and copies its results under the instance lock, and getCurrentTrustedMillis extends the
 * synced time by monotonic elapsed time. requestRefresh runs the same sync on a new thread and
 * reports through a Handler.
 */
package com.qualevik.sdk.authenticator.time;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

public class NtpTimeSource implements AuthoritativeTimeSource {
    public static final String NTP_SERVER_KEY = "com.qualevik.sdk.ntp.server";
    public static final String NTP_TIMEOUT_KEY = "com.qualevik.sdk.ntp.timeout";
    public static final String DEFAULT_NTP_SERVER = "2.android.pool.ntp.org";
    public static final long DEFAULT_TIMEOUT_MS = 5000; // 5s


    /**
     * Used only to obtain the ConnectivityManager on the first sync.
     */
    private static Context appContext;
    private static NtpTimeSource instance;

    private ConnectivityManager connectivityManager;

    private final String server;
    private final long timeoutMs;

    private boolean synced;
    private long syncedTime;
    private long elapsedAtSync;
    private long roundTripHalf;
    /**
     * Bound to the Looper of the thread that constructs the singleton, so that thread must have
     * one and receives every FetchListener callback.
     */
    private Handler handler = new Handler();

    private NtpTimeSource(String server, long timeoutMs) {
        this.server = server;
        this.timeoutMs = timeoutMs;
    }

    public static synchronized NtpTimeSource getInstance() {
        return instance;
    }

    /**
     * Only the first call reads extras; later calls return the existing instance and ignore both
     * arguments. A missing server key falls back to DEFAULT_NTP_SERVER and a missing timeout to
     * DEFAULT_TIMEOUT_MS.
     */
    public synchronized static NtpTimeSource getInstance(Context context, Bundle extras) {
        if (instance == null) {
            context.getResources();
            context.getContentResolver();
            String server = null;
            long timeoutMs = DEFAULT_TIMEOUT_MS;
            if (extras != null) {
                server = extras.getString(NTP_SERVER_KEY, null);
                timeoutMs = extras.getLong(NTP_TIMEOUT_KEY, DEFAULT_TIMEOUT_MS);
            }
            if (server == null) {
                server = DEFAULT_NTP_SERVER;
            }
            instance = new NtpTimeSource(server, timeoutMs);
            appContext = context;
        }
        return instance;
    }

    @Override
    public void requestRefresh(final FetchListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = syncWithServer();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFetchComplete(success);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean syncWithServer() {
        // Returns false without touching state when the server is empty or no active network is
        // connected.
        if (TextUtils.isEmpty(server)) {
            return false;
        }
        boolean success = false;
        synchronized (this) {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        }
        NetworkInfo ni = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            NtpClient client = new NtpClient();
            // On failure the previous synced values stay, so an earlier success keeps being
            // served.
            if (client.query(server, (int) timeoutMs)) {
                success = true;
                synchronized (this) {
                    synced = true;
                    syncedTime = client.getTrustedTime();
                    elapsedAtSync = client.getElapsedAtSync();
                    // Integer half of the network round trip, e.g. 90 ms gives 45.
                    roundTripHalf = client.getRoundTripDelay() / 2;
                }
            }
        }
        return success;
    }

    @Override
    public boolean isSynced() {
        return synced;
    }

    @Override
    public synchronized long getElapsedSinceSync() {
        // Measured on elapsedRealtime, so wall-clock changes on the device don't affect it.
        if (synced) {
            return SystemClock.elapsedRealtime() - elapsedAtSync;
        }
        return Long.MAX_VALUE;
    }

    @Override
    public long getRoundTripHalf() {
        return synced ? roundTripHalf : Long.MAX_VALUE;
    }

    @Override
    public synchronized long getCurrentTrustedMillis() {
        if (!synced) {
            throw new IllegalStateException("Missing authoritative time source");
        }
        // Example: syncedTime 1655 with 3000 ms elapsed since the reply gives 4655.
        return syncedTime + getElapsedSinceSync();
    }

    public long getSyncedTime() {
        return syncedTime;
    }

    public long getElapsedAtSync() {
        return elapsedAtSync;
    }
}
