/*
 * Reacts to connectivity broadcasts. With no active or available network it shows a short toast.
 * Otherwise it resets SocketManager's reconnect count, starts a socket connection, and sends the
 * local broadcast com.belnoro.action.network to in-app receivers.
 */
package com.belnoro.sdk.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnoro.sdk.R;
import com.lc.commonlib.App;

public class WatcherNetReceiver extends BroadcastReceiver {

    private String tag = "WatcherNetReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isAvailable()) {
            Toast.makeText(context,R.string.sdk_net_notice, Toast.LENGTH_SHORT).show();
        } else {
            // The count is reset before startConnect, so the new connection attempt begins with it
            // cleared.
            SocketManager.resetReconnectCount();
            SocketManager.startConnect();
            Intent networkIntent = new Intent("com.belnoro.action.network");
            // LocalBroadcastManager delivers only within this app's process, using the application
            // context from App.
            LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(networkIntent);
        }
    }
}
