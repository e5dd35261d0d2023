/*
 * Builds FRPResultActivity directly with a chosen result type, then checks what the screen shows
 * and any error broadcast. @Before starts the server and registers a local broadcast receiver for
 * the FRP error notification action; each frpError extra it receives, which is JSON text, is added
 * to errors. Type 5 shows Continue with Restart hidden and sends no broadcast. Type 703 shows the
 * time-out tip and broadcasts PJ023 with transaction type FRP.
 */
package com.dalsabex.libproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalsabex.libproject.activity.FRPResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {
    private StubServer server;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = FrpTestSupport.startServer();
        // Registered before any screen is built, so an error the screen reports while being
        // created is captured.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("frpError"));
            }
        }, new IntentFilter("com.brilalix.FRPErrorNotification"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The result type is added to the same request intent the other FRP tests use.
     */
    private FRPResultActivity show(int resultType) {
        Intent intent = FrpTestSupport.withRequest(FrpTestSupport.request("A"));
        intent.putExtra(FRPResultActivity.RESULT_TYPE_EXTRA, resultType);
        return Robolectric.buildActivity(FRPResultActivity.class, intent).setup().get();
    }

    @Test
    public void passShowsContinueAndReportsNoError() {
        FRPResultActivity screen = show(5);
        assertEquals(View.GONE, screen.findViewById(R.id.tvRestart).getVisibility());
        assertEquals(screen.getString(R.string.facedect_continue), ((TextView) screen.findViewById(R.id.tvExit)).getText());
        // A pass result must not broadcast any error.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void timeoutShowsItsTipAndBroadcastsTheError() {
        FRPResultActivity screen = show(703);
        assertEquals(screen.getString(R.string.facedectfail_time_out), ((TextView) screen.findViewById(R.id.tvTip)).getText());
        // The frpError extra is JSON text, so it is parsed to read the error code and transaction
        // type.
        JSONObject error = JSON.parseObject(errors.get(0));
        assertEquals("PJ023", error.getString("frpErrorCode"));
        assertEquals("FRP", error.getString("transactionType"));
    }
}
