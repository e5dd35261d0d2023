/*
 * Reacts to connectivity broadcasts by starting an asynchronous sync through the shared
 * NtpTimeSource when a network appears, and after a successful sync schedules repeated blocking
 * syncs on its own single-thread executor. A no-connectivity broadcast clears the connected flag
 * and shuts that executor down. The connected and fetching flags keep further broadcasts from
 * starting another fetch while one is running or has already run.
 */
package com.qualevik.sdk.authenticator.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NtpRefreshReceiver extends BroadcastReceiver {
    public static final String NTP_DELAY_KEY = "com.qualevik.sdk.ntp.check.delay";
    public static final long DEFAULT_REFRESH_DELAY = 18000L;

    /**
     * Configuration bundle passed to NtpTimeSource.getInstance and read here for NTP_DELAY_KEY, in
     * seconds.
     */
    private Bundle extras;
    private boolean connected;
    private boolean fetching;
    private ScheduledExecutorService refreshService;

    public NtpRefreshReceiver(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            Set<String> keys = intentExtras.keySet();
            for (String key : keys) {
                Log.v("connex", "key [" + key + "]: " + intentExtras.get(key));
            }
        } else {
            Log.v("connex", "no extras");

        }

        // Missing intent extras count as connected.
        boolean noConnectivity = intentExtras != null && intentExtras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            // No longer connected
            Log.v("connex", "We have no connectivity!");
            connected = false;
            if (refreshService != null) {
                Log.v("connex", "Shutdown refresh service");
                refreshService.shutdown();
            }
        } else {
            Log.v("connex", "We have connectivity!");
            // A failed fetch leaves connected true, so another fetch starts only after a
            // no-connectivity broadcast resets it.
            if (!connected && !fetching) {
                // New connectivity
                connected = true;
                fetching = true;
                Log.v("connex", "Previously unconnected. Fetch NTP trusted time.");
                NtpTimeSource.getInstance(context, extras).requestRefresh(new AuthoritativeTimeSource.FetchListener() {
                    @Override
                    public void onFetchComplete(boolean synced) {
                        // Runs on the thread behind NtpTimeSource's Handler, not on the fetch
                        // thread.
                        fetching = false;
                        Log.v("connex", "NTP trusted time fetch attempt complete. Success: " + synced);
                        if (synced) {
                            long delaySeconds = DEFAULT_REFRESH_DELAY; // 5 hours
                            if (NtpRefreshReceiver.this.extras != null) {
                                delaySeconds = NtpRefreshReceiver.this.extras.getLong(NTP_DELAY_KEY, DEFAULT_REFRESH_DELAY);
                            }
                            Log.v("connex", "Start refresh service");
                            // Shutting down the earlier executor stops its periodic task, so
                            // repeated successes don't stack schedules.
                            if (refreshService != null) {
                                refreshService.shutdown();
                            }
                            refreshService = Executors.newSingleThreadScheduledExecutor();
                            // The first sync runs one full delay after success and later ones at
                            // the same interval, all in seconds.
                            refreshService.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v("connex", "Force refresh");
                                    NtpTimeSource.getInstance(context, NtpRefreshReceiver.this.extras).syncWithServer();
                                }
                            }, delaySeconds, delaySeconds, TimeUnit.SECONDS);
                        }
                    }
                });
            }
        }
    }
}
