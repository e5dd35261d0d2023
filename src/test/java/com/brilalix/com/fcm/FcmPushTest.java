/*
 * Feeds Firebase messages to the app's FirebaseMessagingService as the push host would, then
 * checks the notification, its text and what a tap on it starts. A tap is replayed by taking the
 * intent saved in the notification's content PendingIntent and starting FcmMessageIntentService
 * with it. That should bring MainActivity forward with the push data and mark the app event as a
 * push. A further test checks that a token refresh reaches a permission-guarded app broadcast.
 */
package com.brilalix.com.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.branch.Screens;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/** An FCM message handed in as the push host would: notification, tap, MainActivity with the push data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class FcmPushTest {

    @Test
    public void messageNotifiesAndTapBringsMainForward() throws Exception {
        // MainActivity is started first so the tap has a main screen to bring forward.
        Screens.main();
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("bank@fcm.googleapis.com")
                .addData("action", "inbox").addData("FORM_ID", "F7").addData("message", "Statement ready").build());
        // The main looper runs 600 ms so the notification the service posts is shown before it is
        // read.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        android.app.Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Statement ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The PendingIntent is not fired; its saved intent is handed to the service directly, with
        // start id 1.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildService(FcmMessageIntentService.class, tap).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("F7", started.getStringExtra("FORM_ID"));
        // The tap records the event type push in the shared AppEvent singleton.
        assertEquals("push", AppEvent.getInstance().getType());
    }

    /** Each push comes to a service of its own, as the push host starts one per message: both stay shown, each tap with its own data. */
    @Test
    public void twoPushesStayTwoNotificationsEachWithItsData() throws Exception {
        Screens.main();
        for (String form : new String[]{"F7", "F8"}) {
            // A new service is set up for each message, as the push host does.
            Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("bank@fcm.googleapis.com")
                    .addData("action", "inbox").addData("FORM_ID", form).addData("message", "Form " + form).build());
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5); // the pushes arrive at different moments, as on a device
        }

        android.app.Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications mean the second push did not replace the first.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (Notification shown : shadowOf(nm).getAllNotifications()) {
            String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            // Each notification's text names the FORM_ID that its own tap intent carries, so the
            // two taps do not share data.
            assertEquals("Form " + shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("FORM_ID"), text);
        }
    }

    @Test
    public void tokenRefreshIsBroadcastToTheApp() {
        final Intent[] heard = new Intent[1];
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = intent;
            }
        }, new android.content.IntentFilter("brilalix_mainapp_notify_token_refresh"), "com.brilalix.com.custom.push.permission", null);
        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
        ShadowLooper.idleMainLooper();
        assertEquals("brilalix_mainapp_notify_token_refresh", heard[0].getAction());
    }
}
