/*
 * Base receiver that takes the status and optional info Bundle added by
 * AuthBroadcastManager.send() and hands them to onAuthStatus().
 */
package com.qualevik.sdk.authenticator.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class AuthStatusReceiver extends BroadcastReceiver {

    public abstract void onAuthStatus(final String status, final Bundle info);

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(AuthBroadcastManager.EXTRA_STATUS);
        // Null when the sender passed no info bundle.
        Bundle info = intent.getBundleExtra(AuthBroadcastManager.EXTRA_INFO);
        onAuthStatus(status, info);
    }
}
