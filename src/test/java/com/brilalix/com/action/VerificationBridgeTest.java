package com.brilalix.com.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alrodor.sdklibrary.activity.IdvCheckIDActivity;
import com.alrodor.sdklibrary.activity.IdvConfigCertsActivity;
import com.alrodor.sdklibrary.activity.IdvTutorialActivity;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.util.DeviceWhitelist;
import com.brilalix.com.activity.AppStartTest;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.branch.MbkFragment;
import com.dalsabex.libproject.activity.FRPConfigCertsActivity;
import com.dalsabex.libproject.activity.FRPIndexActivity;
import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Map;

import server.LivenessRoutes;
import server.StubServer;

/**
 * The portal's ID-verification calls through LiveVerificationManager, after a start of the app on the
 * stand-in at https://127.0.0.1: each opens the idv or liveness SDK's first screen with the call's
 * settings and the certificate the launch flow downloaded for the SDKs' domain (MainActivity keeps it),
 * and the SDK reads its server over TLS pinned to it (IDVConfig.json / FRPConfig.json: the stand-in on
 * https://127.0.0.1:8080).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class VerificationBridgeTest {
    private StubServer server;
    private StubServer sdkServer;
    private MainActivity main;
    private Map<String, String> page;
    private WebView web;

    @Before
    public void open() throws Exception {
        AppStartTest.registerHostStandIns();
        server = StubServer.startTls(443);
        sdkServer = StubServer.startTls(8080, LivenessRoutes.identity());
        main = AppStartTest.laterStart();
        Portal.idle();
        page = Portal.links(main.getBaseApplication().buildMainPageUrl());
        web = ((MbkFragment) main.getSupportFragmentManager().findFragmentByTag("MBK")).getWebView();
    }

    @After
    public void stop() {
        sdkServer.stop();
        server.stop();
    }

    /** Runs the SDK screen the app started next and hands its result back to the app; returns the screen. */
    private <T extends Activity> T run(Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        if (screen.isFinishing()) {
            shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            Portal.idle();
        }
        return screen;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the SDKs post their answers 50 ms on
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private IdvTutorialActivity capture() throws Exception {
        Portal.follow(web, page.get("captureIDImage"));
        run(IdvConfigCertsActivity.class);
        DeviceWhitelist.enabled = false;
        return run(IdvTutorialActivity.class);
    }

    @Test
    public void captureOpensTheIdTutorialWithTheCallsTransaction() throws Exception {
        IdvRequestData request = (IdvRequestData) capture().getIntent().getSerializableExtra("PARAMS");
        assertEquals("T1 A MBK E HKID", request.getTransactionUniqueID() + " " + request.getTransactionType() + " "
                + request.getChannel() + " " + request.getLanguage() + " " + request.getIdType());
        await(() -> DeviceWhitelist.enabled); // the server's settings (getParams) are in
    }

    /** After a capture, follows the checkID link and runs the check; returns the page's answer. */
    private String checkId() throws Exception {
        capture();
        Portal.follow(web, page.get("checkID"));
        IdvCheckIDActivity check = run(IdvCheckIDActivity.class);
        assertEquals("T2", ((IdvRequestData) check.getIntent().getSerializableExtra("PARAMS")).getTransactionUniqueID());
        await(check::isFinishing);
        shadowOf(main).receiveResult(check.getIntent(), shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        String reply = Portal.await(web, "javascript:returnCommonResult(");
        assertTrue(reply, reply.contains("\"actionName\":\"checkID\"") && reply.contains("\"state\":\"97\"") && reply.contains("\"token\":\"mbk-"));
        return reply;
    }

    @Test
    public void checkIdOpensTheCheckAndAnswersThePage() throws Exception {
        // T2 had no ID captured: the server refuses the check and the page hears so
        String reply = checkId();
        assertTrue(reply, reply.contains("\"idvErrorCode\":\"DJ105\""));
    }

    @Test
    public void sdkServerPresentingAnotherCertificateIsRefused() throws Exception {
        sdkServer.stop();
        sdkServer = StubServer.startTls(8080, StubServer.identity()); // another server's certificate: the portal's (localhost)
        String reply = checkId();
        assertTrue(reply, reply.contains("\"idvErrorCode\":\"DJ019\""));
    }

    @Test
    public void livenessOpensTheFaceCheckWithTheCallsTransaction() throws Exception {
        Portal.follow(web, page.get("startLivess"));
        run(FRPConfigCertsActivity.class);
        AppConfig.currentWebLink = null;
        FRPIndexActivity index = run(FRPIndexActivity.class);
        FRPRequestData request = (FRPRequestData) index.getIntent().getSerializableExtra("FRPRequestData");
        assertEquals("T4 MBK E F1", request.getTransactionUniqueID() + " " + request.getChannel() + " "
                + request.getLanguage() + " " + request.getIdvFID1());
        await(() -> (sdkServer.baseUrl() + "/com/frp/tutorial?language=E").equals(AppConfig.currentWebLink));
    }
}
