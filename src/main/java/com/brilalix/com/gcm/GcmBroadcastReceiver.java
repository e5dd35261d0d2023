/*
 * Receives push broadcasts and splits them by payload. Extras holding "action", or "isFCM" equal
 * to "Y", mark an FCM push, which is only logged. Any other push is sent to GcmMessageHandler as
 * queued work and, if GoogleCloudMessaging is available, is also shown as a notification. For the
 * notification, the title falls back to the localized app name, the literal text backslash-n in
 * the message becomes a line break, and the notification is posted 500 ms later. Tapping it starts
 * GcmMessageIntentService with the extras and the message type. The static notificationId numbers
 * notifications and their intent actions across receiver instances.
 */
package com.brilalix.com.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.brilalix.com.R;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives GCM pushes and shows them as notifications.
 */

public class GcmBroadcastReceiver extends BroadcastReceiver {

    public static String TAG = "GCM Push";
    /**
     * The counter is static so it survives from one receiver instance to the next within a
     * process; it starts again at 1 in a new process.
     */
    public static int notificationId = 1;

    private int getNotificationIcon() {
        return R.mipmap.notification_icon;
    }

    public void postNotificationDelayed(final Context context, final Intent intent, final String title, final String message, final String messageType) {

        // onReceive runs on the main thread, so this handler uses the main looper, and the
        // runnable runs after onReceive has already returned.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                for (String key : intent.getExtras().keySet()) {
                    Logger.debug(TAG,
                            key + " = " + (intent.getExtras().get(key).toString() == null ? "null" : intent.getExtras().get(key).toString()));
                }

                showNotification(context, intent.getExtras(), title, message, messageType);
                Logger.debug(TAG, "APP ON notification");
            }
        }, 500);

    }

    /**
     * Create and show a push notification.
     */
    public void showNotification(Context context, Bundle bundle, String title, String message, String messageType) {
        Intent intent = new Intent(context, GcmMessageIntentService.class);
        intent.putExtras(bundle);
        // GcmMessageIntentService opens an activity only when this extra is "gcm" or "GCM"; any
        // other value, including null, just stops that service.
        intent.putExtra("messageType", messageType);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        // The action ends with the current notificationId, for example the package name followed
        // by 7. This keeps the request-code-0 pending intents separate for each notification.
        intent.setAction(context.getPackageName() + notificationId);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder;
        NotificationCompat.BigTextStyle style;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 and later need the "notification" channel. Creating it again when it already
        // exists only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = context.getString(R.string.notification_name);
            NotificationChannel mChannel = new NotificationChannel("notification", name, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(mChannel);

            notificationBuilder = new NotificationCompat.Builder(context, "notification").setContentTitle((CharSequence) title).setContentText((CharSequence) message);
            style = new NotificationCompat.BigTextStyle();

        } else {
            notificationBuilder = new NotificationCompat.Builder(context).setContentTitle((CharSequence) title).setContentText((CharSequence) message);
            style = new NotificationCompat.BigTextStyle();
        }

        // Priority 1 is NotificationCompat.PRIORITY_HIGH. Auto-cancel removes the notification
        // once it is tapped.
        Notification notification = notificationBuilder
                .setStyle(style.bigText(message))
                .setTicker((CharSequence) title)
                .setSmallIcon(getNotificationIcon())
                .setPriority(1)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        nm.notify(notificationId, notification);
        Logger.debug(TAG,
                notificationId + " Received : (" + messageType + ")  " + title + " " + message);
        // The counter goes up only after notify, so the id posted above and the NOTIFICATION_ID
        // extra in the tap intent are the same number.
        notificationId++;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // FCM pushes are only logged here; GCM pushes are shown as notifications.
        boolean isFCMPush = false;
        String action = null;
        String isFcm = null;

        // With no extras, both keys stay null and the intent counts as a GCM push.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            action = intent.getExtras().getString("action");
            isFcm = intent.getExtras().getString("isFCM");
        }

        /*
         * A push with an 'action' key, or with isFCM set to Y, is an FCM push.
         */
        if(action != null){
            Logger.debug(TAG,"Push Data Have Action.So it must be FCM Push");
        }else if (isFcm != null && "Y".equals(isFcm)){
            Logger.debug(TAG,"Push Data contains isFCM and it is Y.So it must be FCM Push");
        }


        // Either condition marks the push as FCM, and all of the handling below is skipped.
        if(action != null || (isFcm != null && "Y".equals(isFcm))){

            isFCMPush = true;

        }


        if(!isFCMPush){

            // Explicitly specify that GcmMessageHandler will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());

            // setComponent changes the original intent in place, so the same intent, now aimed at
            // GcmMessageHandler, is queued as work and also used for the notification below.
            GcmMessageHandler.enqueueGcmWork(context,(intent.setComponent(comp)));

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            // If getInstance returns null, no notification is shown, even though the work was
            // already queued above.
            if (gcm != null) {

                String messageType = gcm.getMessageType(intent);

                if (messageType != null) {
                    Logger.debug(TAG, "GCM messageType:" + messageType);
                }

                String title = intent.getExtras().getString("title");
                // Replaces the two characters backslash and n with a real newline, so "a\\nb"
                // shows as two lines; a missing message stays null.
                String message = intent.getExtras().getString("message") != null ? intent.getExtras().getString("message")
                        .replace("\\n", "\n") : null;

                for (String key : intent.getExtras().keySet()) {
                    Logger.debug(TAG,
                            key + " = " + (intent.getExtras().get(key).toString() == null ? "null" : intent.getExtras().get(key).toString()));
                }

                if (title == null || "".equals(title)) {
                    title = LanguageUtil.getLocalizedString(context, R.string.app_name);
                }

                // The notification appears 500 ms later. RESULT_OK is reported to the sender when
                // the broadcast is ordered.
                postNotificationDelayed(context, intent, title, message, messageType);
                setResultCode(Activity.RESULT_OK);

            } else {
                Logger.debug(TAG, "GCM #1 NO GOOGLE PLAY SERVICE FOUND");
            }

        }

    }
}
