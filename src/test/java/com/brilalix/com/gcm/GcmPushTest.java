/*
 * Exercises the GCM path: a RECEIVE broadcast as the push host would send it, the notification it
 * posts and the tap that starts LoadingActivity. It also checks that a push marked as FCM is left
 * alone and that the device token is registered. Token registration goes through ServerApi and
 * reports through a GcmTokenCallback, and the change flag it keeps in shared preferences is read
 * back after each call.
 */
package com.brilalix.com.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brilalix.com.activity.LoadingActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/** GCM: a message handed in as the push host would, its tap, and the device token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class GcmPushTest {

    @Test
    public void gcmMessageNotifiesAndTapStartsTheApp() {
        // screens of earlier test classes stay in the process-wide stack: none is open here
        if (com.brilalix.com.utils.ActivityStack.getInstance().getActivities() != null) {
            com.brilalix.com.utils.ActivityStack.getInstance().getActivities().clear();
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Carries the RECEIVE action with the app's package as category, as a GCM delivery does.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brilalix.com");
        // The Java literal holds a backslash followed by n, while the shown text asserted below
        // has a real line break, so the app turns the escaped pair into a newline.
        push.putExtra("title", "Bank").putExtra("message", "Line one\\nline two");
        // Sent as an ordered broadcast, as push deliveries are.
        app.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Line one\nline two", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildService(GcmMessageIntentService.class, tap).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With the activity stack emptied at the start, the tap starts LoadingActivity and passes
        // the push title on.
        assertEquals(LoadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Bank", started.getStringExtra("title"));
    }

    @Test
    public void fcmMarkedPushIsLeftToFcm() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With isFCM set to Y, the GCM side posts nothing, so no notification appears.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brilalix.com")
                .putExtra("isFCM", "Y").putExtra("title", "x"), null);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void tokenIsKeptAndAChangeIsMarked() throws Exception {
        final boolean[] ok = new boolean[2];
        android.app.Application app = RuntimeEnvironment.getApplication();
        ServerApi.getInstance().registerGcmToken(app, callback(ok, 0));
        // Idling, sleeping, then idling again gives the registration time to complete and its
        // result time to reach the main looper before the flag is read.
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(ok[0]);
        // The first registration marks the token as changed; registering again below sets the flag
        // to false.
        assertEquals("true", SharedPreferencesUtil.getPreference("devicetoken_change", String.class));
        ServerApi.getInstance().registerGcmToken(app, callback(ok, 1));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(ok[1]);
        assertEquals("false", SharedPreferencesUtil.getPreference("devicetoken_change", String.class));
    }

    /**
     * Each callback sets only its own slot on success; onFailure leaves it false, which fails the
     * matching assertion.
     */
    private static GcmTokenCallback callback(final boolean[] ok, final int i) {
        return new GcmTokenCallback() {
            @Override
            public void onSuccess() {
                ok[i] = true;
            }

            @Override
            public void onFailure() {
            }
        };
    }
}
