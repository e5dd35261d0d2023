/*
 * Receives FCM messages and always broadcasts a home-activity notice first. A message whose data
 * carries "action", or "isFCM" equal to "Y", is copied into a Bundle and shown as a system
 * notification 500 ms later on the main looper. Tapping the notification starts
 * FcmMessageIntentService with that bundle and a NOTIFICATION_ID extra. The instance field
 * notificationId gives each notification both its id and its intent action, and it goes up after
 * every notify, so later notifications do not replace earlier ones or share their PendingIntent.
 */
package com.brilalix.com.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.brilalix.com.R;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    public static final String TAG = "FirebaseMessagingService";

    /**
     * Per service instance: starts from the current time and rises after each notification, so a
     * recreated service does not reuse earlier ids.
     */
    private int notificationId = (int) System.currentTimeMillis();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug(TAG, "FCM: onMessageReceived()");

        String action = null;
        String isFcm = null;

        if (remoteMessage.getData() != null) {
            action = remoteMessage.getData().get("action");
            isFcm = remoteMessage.getData().get("isFCM");
        }

        // 無論是不是 Data Message, 都會通知 Home
        sendHomeActivityBroadcast(this);

        // action is checked first, so a message with both keys takes the first branch. The two
        // paths differ only in the extra bundle logging inside showFcmInAppPush's runnable. A
        // message with neither key shows nothing beyond the broadcast.
        if (action != null) {
            showActionNotification(remoteMessage);

        } else if (isFcm != null && "Y".equals(isFcm)) {
            // 是否為 FCM Push, 可在 Notification Data 中加入一個 isFCM 關心區分
            // 沒 action 沒 isFCM 屬於無效推送
            showFcmInAppPush(remoteMessage);
        }
    }

    /**
     * Broadcasts to notify the home activity that a push has arrived.
     */
    public void sendHomeActivityBroadcast(Context context) {
        // Passing a receiver permission means only receivers holding the custom push permission
        // get this broadcast.
        context.sendBroadcast(new Intent("brilalix_mainapp_push_notify_home_activity"), "com.brilalix.com.custom.push.permission");
    }

    /**
     * Create and show a push notification.
     */
    private void showActionNotification(RemoteMessage remoteMessage) {

        // message is null when the data has no "message" entry, and the notification is then shown
        // without body text.
        String message = remoteMessage.getData().get("message");

        Bundle bundle = new Bundle();

        // Every data entry is copied so that the tap intent carries the whole payload to
        // FcmMessageIntentService.
        Map map = remoteMessage.getData();
        if (map != null) {

            Set<String> keys = map.keySet();

            for (String key : keys) {
                // A null key is only left out of the log line; it is still put into the bundle.
                if (key != null){
                    Logger.debug(TAG,key + "=" +  (String) map.get(key));
                }
                bundle.putString(key, (String) map.get(key));
            }
        }

        String title = new String();
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
        }
        // The title falls back to the localized app name when the message has no notification part
        // or its title is null or empty.
        if (title == null || "".equals(title)) {
            title = LanguageUtil.getLocalizedString(this, R.string.app_name);
        }

        // The anonymous Runnable can only capture effectively final variables, and title is
        // reassigned above, so it is copied into a final local first.
        final String finalTitle = title;

        // onMessageReceived is called off the main thread, so the handler is tied to the main
        // looper explicitly, and the notification is posted from there 500 ms later.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "FCM: ETNet In-app Push");
                showNotification(FirebaseMessagingService.this, bundle, finalTitle, message);
            }
        }, 500);


    }

    /**
     * Logs the push data and shows it as a notification.
     */
    private void showFcmInAppPush(RemoteMessage remoteMessage) {

        String message = remoteMessage.getData().get("message");

        Bundle bundle = new Bundle();

        Map map = remoteMessage.getData();
        if (map != null) {

            Set<String> keys = map.keySet();

            for (String key : keys) {

                if (key != null){
                    Logger.debug(TAG,key + "=" +  (String) map.get(key));
                }
                bundle.putString(key, (String) map.get(key));

            }
        }

        String title = new String();
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
        }
        if (title == null || "".equals(title)) {
            title = LanguageUtil.getLocalizedString(this, R.string.app_name);
        }

        final String finalTitle = title;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "FCM: In-app Push");

                for (String key : bundle.keySet()) {
                    Logger.debug(TAG, key + " = " + (bundle.get(key).toString() == null ? "null" : bundle.get(key).toString()));
                }

                showNotification(FirebaseMessagingService.this, bundle, finalTitle, message);
            }

        }, 500);
    }


    /**
     * Create and show a push notification.
     */
    public void showNotification(Context context, Bundle bundle, String title, String message) {

        // The action ends with the current notificationId, for example the package name followed
        // by 42. PendingIntent matching compares actions, so request code 0 still yields a
        // separate pending intent for each notification.
        Intent intent = new Intent(context, FcmMessageIntentService.class);
        intent.putExtras(bundle);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.setAction(context.getPackageName() + notificationId);

        // FLAG_ONE_SHOT lets the pending intent be sent only once, which matches a notification
        // that cancels itself when tapped.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder;
        NotificationCompat.BigTextStyle style;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 (API 26) and later need a channel. Creating the "notification" channel again
        // when it already exists only updates its name, so this runs safely on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = context.getString(R.string.notification_name);
            NotificationChannel mChannel = new NotificationChannel("notification", name, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(mChannel);

            notificationBuilder = new NotificationCompat.Builder(context, "notification").setContentTitle((CharSequence) title).setContentText((CharSequence) message);
            style = new NotificationCompat.BigTextStyle();

        } else {
            // Versions before channels were added use the builder that takes no channel id.
            notificationBuilder = new NotificationCompat.Builder(context).setContentTitle((CharSequence) title).setContentText((CharSequence) message);
            style = new NotificationCompat.BigTextStyle();
        }

        // Priority 1 is NotificationCompat.PRIORITY_HIGH, which versions before channels use to
        // rank the notification. Auto-cancel removes the notification once it is tapped.
        Notification notification = notificationBuilder
                .setStyle(style.bigText(message))
                .setTicker((CharSequence) title)
                .setSmallIcon(getNotificationIcon())
                .setPriority(1)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // The same notificationId is used here and in the tap intent above, before the increment
        // below, so each notification matches its NOTIFICATION_ID extra.
        nm.notify(notificationId, notification);
        Logger.debug(TAG, "FCM: notificationId=" + notificationId + "; title=" + title + "; message=" + message);

        // Incremented only after posting, so the next notification gets a new id and a new intent
        // action.
        notificationId++;
    }

    private int getNotificationIcon() {
        return R.mipmap.notification_icon;
    }

}
