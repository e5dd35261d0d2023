/*
 * Exercises two NortaTo checks that are called outside the launch flow. The blacklist test
 * launches against a TLS server and then calls checkOSBlacklist three times: twice with different
 * reported OS releases, and once with the server stopped. After each call it polls the shared
 * one-slot answer. The root test installs a package on an unlaunched activity, then reads the root
 * callback and the root error code.
 */
package com.nortato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.nortato.callback.BlackListCheckCallback;
import com.nortato.callback.RootCheckCallback;
import com.nortato.http.response.BlackListdataResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import okhttp3.Request;
import server.StubServer;

/** NortaTo's checks that the portal bridges run on demand after the launch flow. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandChecksTest {

    /**
     * Written by the callbacks in both tests; JUnit makes a fresh instance for each test, so the
     * slot starts null every time.
     */
    private final String[] answer = new String[1];

    @Test
    public void osBlacklistAnswersPerOsVersionAndFailsWithoutServer() throws Exception {
        StubServer server = StubServer.startTls(0);
        AppCompatActivity activity = Launched.against(server);
        BlackListCheckCallback callback = new BlackListCheckCallback() {
            @Override
            public void onResponse(BlackListdataResp response) {
                answer[0] = response.getResult().getIsBlacklist();
            }

            @Override
            public void onError(Request request, Exception e) {
                answer[0] = "error";
            }
        };
        ShadowBuild.setVersionRelease("5.1");
        NortaTo.getInstance().checkOSBlacklist(activity, callback);
        // Up to 300 idle rounds, about six seconds of sleep, for the asynchronous reply.
        for (int i = 0; i < 300 && answer[0] == null; i++) Launched.idle();
        assertEquals("1", answer[0]);

        // Cleared before each new call, because the poll loop stops at the first non-null value
        // and would otherwise return the previous answer at once.
        answer[0] = null;
        ShadowBuild.setVersionRelease("14");
        NortaTo.getInstance().checkOSBlacklist(activity, callback);
        for (int i = 0; i < 300 && answer[0] == null; i++) Launched.idle();
        assertEquals("0", answer[0]);

        // With the server down, the same call must reach onError instead of producing a blacklist
        // result.
        server.stop();
        answer[0] = null;
        NortaTo.getInstance().checkOSBlacklist(activity, callback);
        for (int i = 0; i < 300 && answer[0] == null; i++) Launched.idle();
        assertEquals("error", answer[0]);
    }

    @Test
    public void rootManagerAppMakesTheDeviceRooted() {
        AppCompatActivity activity = org.robolectric.Robolectric.buildActivity(AppCompatActivity.class).get();
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(activity.getPackageManager()).installPackage(magisk);
        NortaTo.getInstance().checkRoot(activity, new RootCheckCallback() {
            @Override
            public void isRoot() {
                answer[0] = "rooted";
            }

            @Override
            public void isNoRoot() {
                answer[0] = "not rooted";
            }
        });
        // Checked with no idling, so checkRoot must call back before it returns.
        assertEquals("rooted", answer[0]);
        // the lowest bit of the reported code is the root-manager-app check
        assertEquals(1, Integer.parseInt(NortaTo.getInstance().getRootErrorCode(activity)) % 2);
    }
}
