/*
 * Passes authentication status messages inside the app process through one shared
 * LocalBroadcastManager. send() wraps a status string and an optional Bundle in an intent with
 * ACTION_AUTH. register() subscribes an AuthStatusReceiver to that same action, and the receiver
 * unpacks both again.
 */
package com.qualevik.sdk.authenticator.support;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AuthBroadcastManager {

    public final static String ACTION_AUTH = "com.qualevik.sdk.authenticator";
    public final static String EXTRA_STATUS = "status";
    public final static String EXTRA_INFO = "info";

    //Statuses
    public final static String CANCEL_AUTH_UI = "CancelAuthUI";

    private final LocalBroadcastManager localBroadcastManager;
    private static AuthBroadcastManager instance;

    /**
     * Only the context from the first getInstance() call is ever used.
     */
    private AuthBroadcastManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void register (AuthStatusReceiver receiver) {
        if (receiver != null) {
            localBroadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_AUTH));
        }
    }

    public boolean send (String status, Bundle info) {
        boolean result = false;
        //Send the status
        Intent intent = new Intent(ACTION_AUTH);
        intent.putExtra(EXTRA_STATUS, status);
        if (info != null) {
            intent.putExtra(EXTRA_INFO, info);
        }
        // LocalBroadcastManager returns true only when at least one registered receiver matched
        // the intent.
        result = localBroadcastManager.sendBroadcast(intent);

        return result;
    }

    public void unregister (AuthStatusReceiver receiver) {
        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Later calls return the same instance and ignore their context argument.
     */
    public static AuthBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthBroadcastManager(context);
        }
        return instance;
    }


}
