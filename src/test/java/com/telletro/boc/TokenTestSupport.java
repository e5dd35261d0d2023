/*
 * Sets up each token test: start() clears static SDK and storage state left by earlier tests,
 * starts the stub server over TLS on port 443 and gives the SDK holder the application;
 * initialiseBehindLicence() then initialises the SDK and must come after start(), as TokenTestBase
 * calls them. The other helpers run screens under Robolectric and poll the main looper through
 * await until a condition holds, and they encode, decode and post request bodies to that server.
 */
package com.telletro.boc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.init.SdkBehindLicence;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.telletro.boc.authapp.http.FidoSdkHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import qualevik.keystore.AndroidKeyStoreStandIn;
import server.StubServer;

/** The stand-in server on the app's own relying-party setting, and helpers to run the part's screens. */
final class TokenTestSupport {
    private TokenTestSupport() {
    }

    /**
     * The static fields are cleared first, so a holder or flag kept from an earlier test cannot
     * make the SDK skip initialisation against the new server.
     */
    static StubServer start() throws Exception {
        AndroidKeyStoreStandIn.install();
        ReflectionHelpers.setStaticField(StorageUtils.class, "storage", null);
        SdkContext.getInstance().setInitialised(false);
        ReflectionHelpers.setStaticField(FidoSdkHolder.class, "authStateHandler", null);
        // the app's relying-party setting, https://127.0.0.1
        StubServer server = StubServer.startTls(443);
        Application app = RuntimeEnvironment.getApplication();
        FidoSdkHolder.setContext(app);
        FidoSdkHolder.initAuthStateHandler(app);
        return server;
    }

    /** The SDK as the part's screens initialise it, then past its licence check. */
    static void initialiseBehindLicence() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        final boolean[] ready = {false};
        FidoSdkHolder.initialise(app, new IUafInitialiseCallback() {
            @Override
            public void onUafInitialiseComplete() {
                ready[0] = true;
            }

            @Override
            public void onUafInitialiseFailed(int code, String message) {
                // A failure throws AssertionError on the thread the SDK calls back on; on the main
                // looper it escapes through idleFor and fails the test, and on another thread the
                // wait below ends in its timeout.
                throw new AssertionError(message);
            }
        });
        await(() -> ready[0]);
        SdkBehindLicence.registerEmbeddedAuthenticators();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs the main looper's tasks due within the next 20 ms and then sleeps 10 ms
        // so background threads can progress; after 30 seconds with the condition still false,
        // assertTrue fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Creates, starts and resumes the screen the intent names. */
    static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the screen the host started for a result, until it finishes; returns its shadow (result code and intent). */
    static ShadowActivity runStarted(Activity host) throws Exception {
        // The started intent is taken off the host's queue; if the host started nothing for a
        // result, the call returns null and .intent throws NullPointerException.
        Activity activity = build(shadowOf(host).getNextStartedActivityForResult().intent).get();
        await(activity::isFinishing);
        return shadowOf(activity);
    }

    /** The next SDK screen started (capture screens start from the application context). */
    static Intent nextStarted() throws InterruptedException {
        final Intent[] next = {null};
        // Each poll takes one intent off the application's queue, so intents from other packages
        // are dropped on the way to the first one whose class starts with com.qualevik.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().startsWith("com.qualevik"));
        return next[0];
    }

    static String decode(String b64) {
        return new String(Base64.decode(b64, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    static String encode(String json) {
        // Padding is kept, since NO_PADDING is not set; for example "{}" gives "e30=".
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    static String post(StubServer server, String path, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for a status of 400 or above, so a rejected request
        // fails the test instead of returning the error body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
