/*
 * Contract for a server-synced clock: async or blocking sync, sync status, age, half round trip
 * and trusted time.
 */
package com.qualevik.sdk.authenticator.time;

public interface AuthoritativeTimeSource {
    void requestRefresh(FetchListener listener);
    boolean syncWithServer();
    boolean isSynced();
    long getElapsedSinceSync();
    long getRoundTripHalf();
    long getCurrentTrustedMillis();

    interface FetchListener {
        void onFetchComplete(boolean synced);
    }
}
