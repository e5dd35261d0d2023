/*
 * Handles the intents that GcmBroadcastReceiver queues through enqueueGcmWork. JobIntentService
 * runs onHandleWork on a background thread, where it reads the message type and stores the title
 * extra in the title field.
 */
package com.brilalix.com.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.brilalix.com.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmMessageHandler extends JobIntentService {

    public static String TAG = "GCM Push";
    /**
     * JobIntentService needs one fixed job id for each service class, so every enqueue for this
     * class uses this value.
     */
    public static final int JOB_ID = 1000;

    String title;

    public static void enqueueGcmWork(Context context, Intent work) {

        enqueueWork(context, GcmMessageHandler.class, JOB_ID, work);

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        if (gcm != null) {

            gcm.getMessageType(intent);

            title = extras.getString("title");

        } else {
            Logger.debug(TAG, "#2 NO GOOGLE PLAY SERVICE FOUND");
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

}
