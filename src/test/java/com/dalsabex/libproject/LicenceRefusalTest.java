/*
 * Checks the failure path when the liveness detector refuses its licence key. Opening
 * FRPLiveCheckActivity with a request at once starts FRPResultActivity with result type 720.
 * Pressing exit on that screen and confirming the dialog makes the live activity set result code
 * 1282 with frpErrorCode PJ024. startServer runs first, so every configured URL points at a
 * running server, and @After stops it.
 */
package com.dalsabex.libproject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.dalsabex.libproject.activity.FRPLiveCheckActivity;
import com.dalsabex.libproject.activity.FRPResultActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {

    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void detectorRefusesItsKeyAndTheCheckEndsAsFailure() throws Exception {
        server = FrpTestSupport.startServer();
        FRPLiveCheckActivity live = Robolectric.buildActivity(FRPLiveCheckActivity.class,
                FrpTestSupport.withRequest(FrpTestSupport.request("A"))).setup().get();
        // The first activity started is already the result screen; no capture has run.
        Intent shown = shadowOf(live).getNextStartedActivity();
        assertEquals(FRPResultActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(720, shown.getIntExtra(FRPResultActivity.RESULT_TYPE_EXTRA, 0));

        FRPResultActivity result = Robolectric.buildActivity(FRPResultActivity.class, shown).setup().get();
        result.findViewById(R.id.tvExit).performClick();
        // The confirmation dialog is the one the exit click just showed, taken as the latest
        // dialog.
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.btnConfirm).performClick();

        // The result lands on the live activity, not the result screen, so it is read from the
        // live activity's shadow.
        assertEquals(1282, shadowOf(live).getResultCode());
        assertEquals("PJ024", shadowOf(live).getResultIntent().getStringExtra("frpErrorCode"));
    }
}
