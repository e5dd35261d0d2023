/*
 * Follows a check from the host's side. LiveBuilder.startLiveForResult, called from a plain
 * activity, asks for FRPIndexActivity with request code 1280. The index screen, created once the
 * server is up, applies the server's parameters for channel B: the play control hidden, a
 * server-hosted tutorial link, and tracking off. With CAMERA granted, Start launches
 * FRPLiveCheckActivity with FLAG_ACTIVITY_FORWARD_RESULT and finishes the index, so the live check
 * answers the host directly.
 */
package com.dalsabex.libproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalsabex.libproject.activity.FRPIndexActivity;
import com.dalsabex.libproject.activity.FRPLiveCheckActivity;
import com.dalsabex.libproject.api.LiveBuilder;
import com.dalsabex.libproject.config.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LivenessStartTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void hostStartsIndexWhichAppliesTheServersParams() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new LiveBuilder().startLiveForResult("com.brilalix.com", "T100", "FRP", "EWA", "B", "S1", "F1", "E", "HKID",
                "91234567", "6.3.4", "device-1", "", true, host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1280, started.requestCode);
        assertEquals(FRPIndexActivity.class.getName(), started.intent.getComponent().getClassName());

        // Started after the host's call but before the index screen is created, because the
        // index's parameter request uses the URLs set here.
        server = FrpTestSupport.startServer();
        FRPIndexActivity index = Robolectric.buildActivity(FRPIndexActivity.class, started.intent).setup().get();
        View play = index.findViewById(R.id.tvPlay);
        // channel B: the server turns the tutorial off and names its own tutorial page
        FrpTestSupport.waitFor(() -> play.getVisibility() == View.GONE);
        // AppConfig fields are static; language=E matches the "E" passed to startLiveForResult.
        assertEquals(server.baseUrl() + "/com/frp/tutorial?language=E", AppConfig.currentWebLink);
        assertFalse(AppConfig.isTracking);

        // with the camera allowed, Start hands the request to the live check, which answers the host
        shadowOf(index.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        index.findViewById(R.id.tvStart).performClick();
        Intent live = shadowOf(index).getNextStartedActivity();
        assertEquals(FRPLiveCheckActivity.class.getName(), live.getComponent().getClassName());
        // With the forward-result flag, the live activity's result goes to the host's 1280 request
        // rather than to the index, which finishes.
        assertTrue((live.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(index.isFinishing());
    }
}
