/*
 * Runs the launch flow on an unstarted AppCompatActivity until the flow hands control to a page,
 * so tests can begin from a launched state. against starts the flow with the given server's URLs
 * and records the chosen page from the callback. It then alternates idle with confirming any
 * dialog that is showing, until a page is recorded. idle is reused by the other tests to let
 * main-thread work and background replies land.
 */
package com.nortato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nortato.bean.BOCLFModel;
import com.nortato.callback.GoToPageCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Test support: runs the launch flow against a stand-in server, as LoadingActivity does, until it opens a page. */
public final class Launched {
    private Launched() {
    }

    public static AppCompatActivity against(StubServer server) throws InterruptedException {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // AppCompat dialogs built on this context need an AppCompat theme.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "6.3.4";
        // A one-slot array, because the anonymous callback can only capture effectively final
        // locals; null means no page has been chosen yet.
        final String[] page = new String[1];
        NortaTo.getInstance().Launch(new BOCLFModel(activity, "market://details?id=com.brilalix.com", server.baseUrl(),
                server.baseUrl() + "/launchflow/reportRootErrorCode.do", "com.brilalix.com", "012", "en_US",
                "home.Page", "provision.Page", null, null, null), new GoToPageCallback() {
            @Override
            public void beforeToHome(Activity hostActivity) {
                page[0] = "home";
            }

            @Override
            public void beforeToProvision(Activity hostActivity) {
                page[0] = "provision";
            }
        });
        // a host with su on its PATH counts as rooted: the prompt is confirmed and the flow goes on
        for (int i = 0; i < 500 && page[0] == null; i++) {
            // Each round first runs the queued main-thread work, so a dialog the flow posted is
            // already showing when it is looked up.
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // After 500 rounds, about ten seconds of sleep, with no page recorded, fail rather than
        // return a half-launched activity.
        if (page[0] == null) {
            throw new AssertionError("launch flow did not open a page");
        }
        return activity;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The pause gives work on other threads time to post back to the main looper before the
        // next idle.
        Thread.sleep(20);
    }
}
