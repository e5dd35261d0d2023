package com.brilalix.com.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Called if InstanceID token is updated; broadcasts the refresh to the app.
     */
    @Override
    public void onTokenRefresh() {
        // The new token is not sent; receivers must hold the custom permission and read the token
        // themselves.
        sendBroadcast(new Intent("brilalix_mainapp_notify_token_refresh"), "com.brilalix.com.custom.push.permission");
    }
}
