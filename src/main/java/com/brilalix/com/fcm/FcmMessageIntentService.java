/*
 * Opens the app when a push notification is tapped, using the tap intent that
 * FirebaseMessagingService builds to start this service. onStartCommand logs the notification id
 * and hands the intent to startActivityFromNotification. That method waits 500 ms, stores the push
 * extras in the AppEvent singleton with type "push", and starts MainActivity if one is in the
 * activity stack, otherwise LoadingActivity, forwarding the extras. The service stops itself after
 * the attempt, whether the start succeeds or throws.
 */
package com.brilalix.com.fcm;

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
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.common.ConstConfig;

public class FcmMessageIntentService extends Service {
    public static final String TAG = "FcmMessageIntentService";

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

    public void startActivityFromNotification(final Context context, final Intent intent) {
        // A Handler built with no arguments uses the calling thread's looper, and onStartCommand
        // runs on the main thread, so the runnable runs there 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "FCM: onClickNotification Start");
                    Intent newIntent;
                    // An existing MainActivity is brought forward with CLEAR_TOP, which removes
                    // the activities above it; otherwise LoadingActivity is launched with
                    // SINGLE_TOP. Both need NEW_TASK because the start goes through the
                    // Application context, not an Activity.
                    if (ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                        newIntent = new Intent(getBaseContext(),
                                MainActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        String bocFoldType = "bocProd";
                        // substring(0, 3) of "bocProd" gives "boc", so the test depends only on
                        // ConstConfig.isInit, and the chat SDK is notified only after it has been
                        // initialised.
                        String bocVersion = bocFoldType.substring(0, 3);
                        if ("boc".equals(bocVersion) && ConstConfig.isInit) {
                            ChatSDKManager.notifyMbkfuncId(System.currentTimeMillis(), "", "recievePushNotification");
                        }

                    } else {
                        newIntent = new Intent(getBaseContext(),
                                LoadingActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    // Save the push data to AppEvent
                    AppEvent.getInstance().setType("push");
                    // The extras are stored in AppEvent before the activity starts and also copied
                    // into the launch intent below.
                    AppEvent.getInstance().setPushBundle(intent.getExtras());

                    // getExtras returns null when the tap intent carries no extras, so the copy is
                    // skipped in that case.
                    if (intent.getExtras() != null) {
                        newIntent.putExtras(intent.getExtras());
                    }
                    FcmMessageIntentService.this.getApplication().startActivity(newIntent);
                    Logger.debug(TAG, "FCM: onClickNotification Finish");
                    // Reached only if every earlier step succeeded; an exception is logged and the
                    // service is stopped in the catch block.
                    stopSelf();
                } catch (Exception e) {
                    Logger.debug(TAG, "FCM: onClickNotification failed: " + e);
                    stopSelf();
                }
            }
        }, 500);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 stands for an intent without NOTIFICATION_ID; the value is only logged.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        Logger.debug(TAG, "FCM: FCM Message (" + notificationId + ", " + flags + ", " + startId + ")");
        Logger.debug(TAG, "FCM: Intent activity starting...");
        startActivityFromNotification(this, intent);
        // START_NOT_STICKY means the system does not recreate the service after the process is
        // killed unless a new start intent arrives.
        return START_NOT_STICKY;
    }
}
