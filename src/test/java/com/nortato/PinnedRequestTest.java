/*
 * Checks the HTTP client's certificate handling after a full launch against a fresh TLS server in
 * each test. setUp launches first, so the launch flow's certificate list is in place before each
 * test, and tearDown stops that server. Every request reports through recorder, which turns the
 * callback outcome into one shared slot that await polls. That outcome is a response body, a
 * certificate verdict or an exception. The tests vary the host, the server's certificate identity,
 * the self-signed-certificate setting or the certificate download routes.
 */
package com.nortato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.AppConfig;
import com.brilalix.com.bean.KeyValueVersion;
import com.nortato.http.callback.BOCExternalCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;
import okhttp3.Request;
import server.StubServer;

/** OkHttpUtils.get(context, ...) after the launch flow: the domain must be in a certificate list, then the pinned call runs. */
@RunWith(RobolectricTestRunner.class)
public class PinnedRequestTest {

    private StubServer server;
    private AppCompatActivity activity;
    /**
     * Filled by recorder's callbacks or by the download callback; await treats any non-null value
     * as the result.
     */
    private final Object[] outcome = new Object[1];

    @Before
    public void setUp() throws Exception {
        server = StubServer.startTls(0);
        activity = Launched.against(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BOCExternalCallback recorder() {
        return new BOCExternalCallback(activity) {
            @Override
            public void onResponse(Object response) {
                outcome[0] = response;
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                // Records the exception only if the inherited isOtherError flag is set once
                // super.onError has run; otherwise the slot is left as it is, so a certificate
                // callback can fill it.
                outcome[0] = isOtherError ? e : outcome[0];
            }

            @Override
            public void onCertNonExist() {
                outcome[0] = "no certificate";
            }

            @Override
            public void onCertMatchFail(Exception e) {
                outcome[0] = "certificate mismatch";
            }
        };
    }

    private Object await() throws InterruptedException {
        // Returns null if nothing arrives within 300 rounds, which then fails the calling test's
        // assertion.
        for (int i = 0; i < 300 && outcome[0] == null; i++) Launched.idle();
        return outcome[0];
    }

    @Test
    public void appConfigComesBackThroughThePinnedClient() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("bankId", "012");
        OkHttpUtils.get(activity, server.baseUrl() + "/main17/api/getAppConfig.do", params, null, recorder());
        // The body arrives as a String and is parsed into AppConfig, whose result list of key,
        // value and version entries is flattened into a map below.
        AppConfig config = JSON.parseObject((String) await(), AppConfig.class);
        assertEquals("000000", config.getErrorCode());
        Map<String, String> values = new HashMap<>();
        for (KeyValueVersion kv : config.getResult()) values.put(kv.getKey(), kv.getValue());
        assertEquals("86400", values.get("NotificationShowTime"));
        // FundDb points back at the test server, so its value carries the server's base URL.
        assertEquals(server.baseUrl() + "/files/fund.db", values.get("FundDb"));
    }

    @Test
    public void domainInNoCertificateListIsNotCalled() throws Exception {
        OkHttpUtils.get(activity, "https://127.0.0.2:" + server.port() + "/main17/api/getAppConfig.do", null, null, recorder());
        assertEquals("no certificate", await());
    }

    @Test
    public void unpinnedServerFailsTheCertificateCheck() throws Exception {
        // A second server with a newly made identity, whose certificate the launch never
        // downloaded.
        StubServer stranger = StubServer.startTls(0, StubServer.makeIdentity());
        try {
            OkHttpUtils.get().url(stranger.baseUrl() + "/main17/api/app/appToken").build().execute(recorder());
            assertEquals("certificate mismatch", await());
        } finally {
            stranger.stop();
        }
    }

    @Test
    public void selfSignedServerIsRefusedWhenSelfSignedCertificatesAreBlocked() throws Exception {
        NortaTo.setBlockSelfSignedCert(true);
        // a device whose system trust lacks the stand-in's certificate (the test JVM's trust store holds it)
        String trustStore = System.clearProperty("javax.net.ssl.trustStore");
        try {
            // Rebuilds the pinning from NortaTo's trusted key store after the flag and the trust
            // store have changed.
            OkHttpUtils.getInstance().pinToKeyStore(NortaTo.getTrustedKeyStore());
            OkHttpUtils.get().url(server.baseUrl() + "/main17/api/app/appToken").build().execute(recorder());
            assertEquals("certificate mismatch", await());
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            NortaTo.setBlockSelfSignedCert(false);
            // Restoring the flag and re-pinning again leaves later tests in the same JVM with the
            // default client.
            OkHttpUtils.getInstance().pinToKeyStore(NortaTo.getTrustedKeyStore());
        }
    }

    @Test
    public void downloadingEveryCertificateWhileEachRequestFailsIsAFailure() throws Exception {
        // Both certificate files answer 503, so every download fails; each callback writes its own
        // marker, so a wrong branch shows up in the assertion.
        server.route("/launchflow/certs/standin.cer", r -> StubServer.Response.text(503, "down"));
        server.route("/launchflow/certs/sdk.cer", r -> StubServer.Response.text(503, "down"));
        DownloadCertManager.runTask(new DownloadCertManager.CertDownloadCallback() {
            @Override public void onCertsReady(java.util.List<java.security.cert.Certificate> certs) { }
            @Override public void onCertsUntrusted() { outcome[0] = "untrusted"; }
            @Override public void onFailure(Exception e) { outcome[0] = "failure"; }
            @Override public void onCertNonExist() { outcome[0] = "no certificate"; }
            @Override public void onError(Exception e) { outcome[0] = "error"; }
            @Override public void onComplete() { outcome[0] = "complete"; }
        });
        assertEquals("failure", await());
    }

    @Test
    public void certificateListNamesTheServerCertificate() throws Exception {
        assertTrue(DownloadCertManager.isCertListDownloaded());
        assertTrue(DownloadCertManager.checkDomainValid("127.0.0.1"));
        assertTrue(DownloadCertManager.checkDomainValid("api.localhost"));
    }
}
