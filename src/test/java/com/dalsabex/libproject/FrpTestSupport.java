/*
 * Shared setup for the FRP tests. startServer starts a StubServer on a free port, rewrites each
 * ApiConfig endpoint the tests use to a path under LivenessRoutes.PREFIX on it, and trusts the
 * certificate LivenessRoutes makes for its base URL. request builds FRPRequestData, withRequest
 * wraps it in an Intent, and waitFor polls a condition while the main looper advances. ApiConfig
 * and HttpClientManager hold these values in static fields, so each call overwrites whatever an
 * earlier test left there.
 */
package com.dalsabex.libproject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.http.HttpClientManager;
import com.dalsabex.libproject.livelib.config.ApiConfig;

import java.security.cert.Certificate;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.LivenessRoutes;
import server.StubServer;

/** The stand-in server with the FRP settings pointed at it, and waiting for its answers. */
final class FrpTestSupport {
    private FrpTestSupport() {
    }

    static StubServer startServer() throws Exception {
        StubServer server = StubServer.start(0);
        String base = server.baseUrl() + LivenessRoutes.PREFIX;
        ApiConfig.serverConfigUrl = base + "getParams";
        ApiConfig.seqNumberUrl = base + "getSeqNum";
        ApiConfig.uploadUrl = base + "upload";
        ApiConfig.uploadFacialImageUrl = base + "uploadSelfie";
        ApiConfig.faceLivenessUrl = base + "liveCheck";
        ApiConfig.postLogUrl = base + "sendLog";
        // Trusts exactly one certificate, made for this server's base URL; tests that want another
        // certificate replace this array after calling here.
        HttpClientManager.trustedCertificates = new Certificate[]{LivenessRoutes.certificate(server.baseUrl())};
        return server;
    }

    static FRPRequestData request(String channel) {
        // "T" plus System.nanoTime() gives each request its own id, so consecutive requests never
        // share one.
        return new FRPRequestData("com.brilalix.com", "T" + System.nanoTime(), "FRP", "EWA", channel, "E", "HKID",
                "91234567", "6.3.4", "WIFI", "1080*1920", "");
    }

    static Intent withRequest(FRPRequestData data) {
        return new Intent().putExtra("FRPRequestData", data);
    }

    /**
     * Each of up to 400 rounds advances the main looper 25 ms and then sleeps 25 ms of real time
     * for background threads. That is about 10 seconds of real waiting before fail("timed out").
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // The condition is checked only after each idle, so work posted to the looper is
            // already done when it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
