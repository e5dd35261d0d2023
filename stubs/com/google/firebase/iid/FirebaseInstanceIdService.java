/*
 * Stand-in for firebase-iid's FirebaseInstanceIdService (absent from every served firebase-iid):
 * the service the push host calls when the instance token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called by the push host when the instance token was refreshed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
