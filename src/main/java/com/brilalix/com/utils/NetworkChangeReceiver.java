/*
 * Keeps one lazily created receiver that, once registered on a Context, listens for
 * connectivity-change broadcasts and passes the network type string from NetworkUtils to the
 * single listener set on it. Unregistering drops the shared instance, so the next getInstance call
 * makes a fresh receiver with no listener.
 */
package com.brilalix.com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.brilalix.com.callback.StringCallback;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static NetworkChangeReceiver instance;
    private StringCallback listener;
    private boolean registered;
    
    public static NetworkChangeReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkChangeReceiver();
        }
        return instance;
    }
    
    public void register(Context context) {
        registered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }

    public void unregister(Context context) {
        // The registered flag makes a second call do nothing instead of calling unregisterReceiver
        // again.
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
            instance = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            String networkType = NetworkUtils.getNetworkType(context);
            
            // Broadcasts that arrive before setListener is called are dropped.
            if (listener != null) {
                listener.accept(networkType);
            }
        }
    }
}
