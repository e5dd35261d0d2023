package com.brilalix.com.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.GetPromotionTime;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.ProvisionConfig;
import com.brilalix.com.bean.TokenResult;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.widget.leftmenu.bean.SearchKeyWordBean;
import com.brilalix.com.widget.leftmenu.bean.SearchResultBean;
import com.brilalix.com.widget.leftmenu.callback.SearchKeyWordCallback;
import com.nortato.Launched;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import server.NetCoreRoutes;
import server.StubServer;

/** ServerApi / HttpUtils2 calls against the stand-in server, as the app makes them once the launch flow has run. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private StubServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startTls(0);
        activity = Launched.against(server);
        AppConstants.domainOverride = "127.0.0.1:" + server.port();
        AppConstants.domainUrl = AppConstants.domainOverride;
        AppConstants.domainCache = "012";
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the body a CertCheckCallback receives, or the failure. */
    private static final class Reply extends CertCheckCallback {
        volatile Object value;

        @Override public void onCertMatchFail(Exception e) { value = e; }
        @Override public void onCertNonExist() { value = "no certificate"; }
        @Override public void onError(Request request, Exception e) { value = e; }
        @Override public void onNonConnectNet(Exception e) { value = e; }
        @Override public void onResponse(String response) { value = response; }

        String await() throws Exception {
            until(() -> value != null);
            assertTrue(String.valueOf(value), value instanceof String);
            return (String) value;
        }
    }

    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) Launched.idle();
    }

    @Test
    public void provisionConfigAndMenuLinksComeFromTheServer() throws Exception {
        Reply config = new Reply();
        ServerApi.getInstance().loadAppConfig(activity, config);
        ProvisionConfig provision = JSON.parseObject(config.await(), ProvisionConfig.class);
        assertEquals("fristTNC_EN", provision.getResult().get(0).getKey());

        AppConstants.menuUrlPath = "/brilalix_main/MenuUrl.json"; // as LoadingActivity sets it for bank 012
        Reply links = new Reply();
        ServerApi.getInstance().loadConstants(activity, links);
        assertEquals("/portal/home", JSON.parseObject(links.await(), MenuUrl.class).getResult().getEn_US().get(0).getAosUrl());
    }

    @Test
    public void promotionIntervalAndSearchKeywordsAreParsed() throws Exception {
        Reply interval = new Reply();
        ServerApi.getInstance().loadDisplayInterval(activity, interval);
        assertEquals("86400", JSON.parseObject(interval.await(), GetPromotionTime.class).getResult().getPromotionBeforeDisplayInterval());

        final SearchKeyWordBean[] keywords = new SearchKeyWordBean[1];
        ServerApi.getInstance().loadSearchKeywords(activity, new SearchKeyWordCallback(activity) {
            @Override
            public void onResponse(Object response) {
                keywords[0] = (SearchKeyWordBean) response;
            }
        });
        until(() -> keywords[0] != null);
        assertEquals(3, keywords[0].getResult().getEn_US().size());
    }

    @Test
    public void myTicketStatusIsLookedUpByReference() throws Exception {
        Reply waiting = new Reply();
        ServerApi.getInstance().getMyTicket(activity, "T0001", waiting);
        assertEquals("1", JSON.parseObject(waiting.await()).getString("tktStatus"));
        Reply unknown = new Reply();
        ServerApi.getInstance().getMyTicket(activity, "T9999", unknown);
        assertNull(JSON.parseObject(unknown.await()).getString("tktStatus"));
    }

    @Test
    public void sessionAndAppTokensAreIssued() throws Exception {
        Reply session = new Reply();
        ServerApi.getInstance().fetchToken(activity, session);
        TokenResult token = JSON.parseObject(session.await(), TokenResult.class);
        assertEquals("000000", token.getErrorCode());
        assertEquals(36, token.getResult().getToken().length());

        Reply app = new Reply();
        ServerApi.getInstance().getAppToken(activity, app);
        String other = JSON.parseObject(app.await()).getString("result");
        assertEquals(36, other.length());
        assertTrue(!other.equals(token.getResult().getToken()));
    }

    @Test
    public void pushPageIsRequestedWithItsFormId() throws Exception {
        Reply page = new Reply();
        ServerApi.getInstance().loadPushPage(activity, "F42", page);
        assertEquals("form F42 received", page.await());
    }

    @Test
    public void namedFileIsDownloadedToTheAppFolder() throws Exception {
        Reply done = new Reply();
        ServerApi.getInstance().downloadNamedFile(activity, server.baseUrl() + "/files/fund.db", "funds", "db", done);
        assertEquals("success", done.await());
        byte[] served = Files.readAllBytes(new File(StubServer.dataDir(), "net-core/files/fund.db").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(FileUtil.getAppStoragePath(), "funds.db").toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void leftMenuSearchListsTheMatchingMenus() throws Exception {
        final Message[] result = new Message[1];
        Handler ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = Message.obtain(msg);
            }
        };
        HttpUtils2.loadMenu(activity, "exchange", false, ui);
        until(() -> result[0] != null);
        assertEquals(279, result[0].what);
        List<SearchResultBean> found = (List<SearchResultBean>) result[0].getData().getSerializable("result");
        assertEquals(1, found.size());
        assertEquals("fx", found.get(0).getMbaId());
    }

    @Test
    public void multipartUploadSendsTheTokenAndFile() throws Exception {
        byte[] pdf = "%PDF-1.4 statement".getBytes("ISO-8859-1");
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("Token", "vss-token");
        parts.put("File", pdf);
        final String[] body = new String[1];
        HttpUtils2.uploadMultipart(activity, server.baseUrl() + "/VSS/FileUpload", "a.pdf", parts, "application/pdf", new TokenListener() {
            @Override public void onStart() { body[0] = "no certificate"; }
            @Override public void onFailure(Exception e) { body[0] = String.valueOf(e); }
            @Override public void onError(Request request, Exception e) { body[0] = String.valueOf(e); }
            @Override public void onException(Exception e) { body[0] = String.valueOf(e); }

            @Override
            public void onSuccess(Call call, Response response) {
                try {
                    body[0] = response.body().string();
                } catch (java.io.IOException e) {
                    body[0] = String.valueOf(e);
                }
            }
        });
        until(() -> body[0] != null);
        String fid = body[0].substring(body[0].indexOf("<body>") + 6, body[0].indexOf("<EOL>"));
        assertArrayEquals(pdf, NetCoreRoutes.UPLOADS.get(fid));
    }
}
