/*
 * Calls ServerApi request methods against a local TLS StubServer and checks that each reply body
 * parses into the expected bean or value. The activity returned by Launched.against is passed as
 * the context of every request. setUp points AppConstants.domainOverride at the server's host and
 * port, sets domainCache, and fixes ANDROID_ID. tearDown stops the server, so each test gets a
 * fresh one. Each request is handed a Reply; its await pumps the looper through until, then
 * insists that what arrived is a response string rather than a stored exception.
 */
package com.brilalix.com.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.GetPromotionTime;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.PreSettingMenu;
import com.brilalix.com.bean.ProvisionConfig;
import com.brilalix.com.bean.TokenResult;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.widget.leftmenu.bean.SearchKeyWordBean;
import com.brilalix.com.widget.leftmenu.callback.SearchKeyWordCallback;
import com.nortato.Launched;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import okhttp3.Request;
import server.StubServer;

/** ServerApi / HttpUtils calls against the stand-in server, as the app makes them once the launch flow has run. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private StubServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() reads back when building
        // the override below.
        server = StubServer.startTls(0);
        // The returned activity is the Context given to every ServerApi call in these tests.
        activity = Launched.against(server);
        // Requests are aimed at this exact host and port, so it must match the port the server
        // actually bound.
        AppConstants.domainOverride = "127.0.0.1:" + server.port();
        // This bank code goes with the MenuUrl path that the first test sets by hand.
        AppConstants.domainCache = "012";
        // Fixes the Secure ANDROID_ID to a known value, so anything read from it is the same on
        // every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        // Without this the TLS server keeps its port open after the test.
        server.stop();
    }

    /** Records the body a CertCheckCallback receives, or the failure. */
    private static final class Reply extends CertCheckCallback {
        /**
         * Volatile because a callback may write from a thread other than the one polling in await.
         * The field stays null until the first callback, and a later callback overwrites it.
         */
        volatile Object value;

        /**
         * Failures store the exception itself, so await's instanceof check fails and shows its
         * text.
         */
        @Override public void onCertMatchFail(Exception e) { value = e; }
        @Override public void onCertNonExist() { value = "no certificate"; }
        @Override public void onError(Request request, Exception e) { value = e; }
        @Override public void onNonConnectNet(Exception e) { value = e; }
        @Override public void onResponse(String response) { value = response; }

        /**
         * Polls until some callback has fired, then asserts a String arrived, using
         * String.valueOf(value) as the message. If all 300 rounds pass with no callback, the
         * assertion fails with the message "null".
         */
        String await() throws Exception {
            until(() -> value != null);
            assertTrue(String.valueOf(value), value instanceof String);
            return (String) value;
        }
    }

    /**
     * Runs at most 300 Launched.idle rounds and stops as soon as done returns true. It never fails
     * on its own; callers assert afterwards.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) Launched.idle();
    }

    @Test
    public void provisionConfigAndMenuLinksComeFromTheServer() throws Exception {
        Reply config = new Reply();
        ServerApi.getInstance().loadAppConfig(activity, config);
        ProvisionConfig provision = JSON.parseObject(config.await(), ProvisionConfig.class);
        // Only the first entry's key is checked, so the order of the server's result list matters.
        assertEquals("fristTNC_EN", provision.getResult().get(0).getKey());

        AppConstants.menuUrlPath = "/brilalix_main/MenuUrl.json"; // as LoadingActivity sets it for bank 012
        Reply links = new Reply();
        ServerApi.getInstance().loadConstants(activity, links);
        // Reads the aosUrl of the first en_US entry; a reply with an empty en_US list would throw
        // here instead of failing the assertion.
        assertEquals("/portal/home", JSON.parseObject(links.await(), MenuUrl.class).getResult().getEn_US().get(0).getAosUrl());
    }

    @Test
    public void promotionIntervalAndSearchKeywordsAreParsed() throws Exception {
        Reply interval = new Reply();
        ServerApi.getInstance().loadDisplayInterval(activity, interval);
        // Compared as text, so the interval must come back from the getter as the string 86400,
        // not a number.
        assertEquals("86400", JSON.parseObject(interval.await(), GetPromotionTime.class).getResult().getPromotionBeforeDisplayInterval());

        // A one-element array lets the anonymous callback hand its result out, since captured
        // locals must be effectively final.
        final SearchKeyWordBean[] keywords = new SearchKeyWordBean[1];
        ServerApi.getInstance().loadSearchKeywords(activity, new SearchKeyWordCallback(activity) {
            @Override
            public void onResponse(Object response) {
                // The callback delivers an already-parsed object; the cast assumes it is a
                // SearchKeyWordBean.
                keywords[0] = (SearchKeyWordBean) response;
            }
        });
        // If onResponse never runs, keywords[0] stays null and the next line throws a
        // NullPointerException rather than a clean assertion failure.
        until(() -> keywords[0] != null);
        assertEquals(3, keywords[0].getResult().getEn_US().size());
    }

    @Test
    public void myTicketStatusIsLookedUpByReference() throws Exception {
        Reply waiting = new Reply();
        ServerApi.getInstance().getMyTicket(activity, "T0001", waiting);
        // Reference T0001 must come back with status "1".
        assertEquals("1", JSON.parseObject(waiting.await()).getString("tktStatus"));
        Reply unknown = new Reply();
        ServerApi.getInstance().getMyTicket(activity, "T9999", unknown);
        // An unknown reference still gets a JSON reply, but without a tktStatus key, so getString
        // yields null.
        assertNull(JSON.parseObject(unknown.await()).getString("tktStatus"));
    }

    @Test
    public void sessionAndAppTokensAreIssued() throws Exception {
        Reply session = new Reply();
        ServerApi.getInstance().fetchToken(activity, session);
        TokenResult token = JSON.parseObject(session.await(), TokenResult.class);
        // "000000" is compared as text, so a numeric error code would not match.
        assertEquals("000000", token.getErrorCode());
        // Only the token length is fixed, because its content differs on every issue.
        assertEquals(36, token.getResult().getToken().length());

        Reply app = new Reply();
        ServerApi.getInstance().getAppToken(activity, app);
        String other = JSON.parseObject(app.await()).getString("result");
        assertEquals(36, other.length());
        // The app token must be a different value from the session token issued just before.
        assertTrue(!other.equals(token.getResult().getToken()));
    }

    @Test
    public void pushPageIsRequestedWithItsFormId() throws Exception {
        Reply page = new Reply();
        ServerApi.getInstance().loadPushPage(activity, "F42", page);
        // The reply is plain text that includes the form id sent, so F42 appears in it.
        assertEquals("form F42 received", page.await());
    }

    @Test
    public void filesAreFetchedAsTextOrSavedUnderTheirName() throws Exception {
        Reply menu = new Reply();
        // fetchUrl takes a full URL rather than a path under the domain override, so baseUrl is
        // prepended here.
        ServerApi.getInstance().fetchUrl(activity, server.baseUrl() + "/brilalix_main/CQ/json/PreSettingMenu.json", menu);
        assertEquals("DATAPOLICY", JSON.parseObject(menu.await(), PreSettingMenu.class).getResult().getEn_US().get(0).getId());

        Reply done = new Reply();
        // Name "funds" and extension "db" combine into funds.db in FileUtil.getAppStoragePath(),
        // and the callback then receives the text "success".
        ServerApi.getInstance().downloadNamedFile(activity, server.baseUrl() + "/files/fund.db", "funds", "db", done);
        assertEquals("success", done.await());
        // The expected bytes come from the file the server serves out of its data directory, so
        // the saved copy must match it byte for byte.
        byte[] served = Files.readAllBytes(new File(StubServer.dataDir(), "net-core/files/fund.db").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(FileUtil.getAppStoragePath(), "funds.db").toPath()));
    }
}
