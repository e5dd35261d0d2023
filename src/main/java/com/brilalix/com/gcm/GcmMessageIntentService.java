/*
 * Handles taps on GCM notifications, using the intent built by GcmBroadcastReceiver. For the
 * message type "gcm" or "GCM", it waits 500 ms, stores the extras in the AppEvent singleton with
 * type "push", and starts MainActivity if one is in the activity stack, otherwise LoadingActivity,
 * forwarding the extras. Any other type stops the service for that start id only. After a launch
 * attempt the service stops itself, whether or not the start succeeded.
 */
package com.brilalix.com.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.brilalix.com.activity.LoadingActivity;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.utils.ActivityStack;
import com.brilalix.com.utils.Logger;

public class GcmMessageIntentService extends Service {

    public static String TAG = "GCM Push";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void startMainActivity(final Context context, final Intent intent) {

        // onStartCommand runs on the main thread, so a Handler built without arguments posts the
        // runnable there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Logger.debug(TAG, "GCM CHECK...");
                Intent newIntent;
                int flag;
                // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                // above it. NEW_TASK is needed in both branches because the start goes through the
                // Application context.
                if (ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                    newIntent = new Intent(getBaseContext(),
                            MainActivity.class);
                    flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

                } else {
                    newIntent = new Intent(getBaseContext(),
                            LoadingActivity.class);
                    flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                }

                newIntent.addFlags(flag);

                // Save the push data to AppEvent
                AppEvent.getInstance().setType("push");
                AppEvent.getInstance().setPushBundle(intent.getExtras());

                newIntent.putExtras(intent.getExtras());
                try {
                    // A failed start is logged; stopSelf below still runs.
                    GcmMessageIntentService.this.getApplication().startActivity(newIntent);
                }catch (Exception e){
                    Logger.debug(TAG, "Failed to start activity from notification: " + e);
                }
                Logger.debug(TAG, "notification");
                // stopSelf() with no id stops the service even if newer start requests have not
                // finished.
                stopSelf();
            }

        }, 500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The type comes from GoogleCloudMessaging.getMessageType in GcmBroadcastReceiver. If the
        // extra is missing the value is null, and the service takes the stop branch.
        String messageType = intent.getStringExtra("messageType");

        int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);

        Logger.debug(
                TAG, "GCM MESSAGE (" + notificationId + ") INTENT ACTIVITY STARTING... " + flags + " " + startId);

        // Only start an activity for GCM messages
        if ("GCM".equals(messageType) || "gcm".equals(messageType)) {
            startMainActivity(this, intent);
        } else {
            // stopSelf(startId) stops the service only if startId is the latest start request, so
            // a delayed launch queued by an earlier start keeps the service running.
            stopSelf(startId);
        }

        return START_NOT_STICKY;
    }

}
