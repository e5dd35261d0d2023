/*
 * Sets up a FIDO SDK for tests and talks to a local test server over HTTP. initialisedSdk installs
 * AndroidKeyStoreStandIn and resets the shared SdkContext. It then initialises a fresh SDK with a
 * fixed config bundle and calls SdkBehindLicence, so the embedded authenticators are registered.
 * Callbacks reach the tests through the Robolectric main looper, so await pumps that looper while
 * polling a condition. The callbacks write into one-element int arrays, which await then reads.
 * get and post send a single request to server.baseUrl() plus a path and return the response body
 * as UTF-8 text.
 */
package com.qualevik.fido;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.init.SdkBehindLicence;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import qualevik.keystore.AndroidKeyStoreStandIn;
import server.StubServer;

/** The SDK as the token part starts it, and the stand-in FIDO server. */
final class FidoTestSupport {
    static final String APP_ID = "https://127.0.0.1/fido/uaf/facets";

    private FidoTestSupport() {
    }

    /** Runs the main looper until the condition holds (background tasks post to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds from now. Once it passes, the assertion fails the test with
        // "timed out" instead of looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs 20 ms of the paused main looper, so posted and delayed tasks run. It
            // then sleeps 10 ms of real time so background threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * A fresh SDK, initialised with the config the token part passes (time server on this machine),
     * then taken past the licence check (SdkBehindLicence).
     */
    static IFidoSdk initialisedSdk() throws InterruptedException {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        // Clears the singleton's initialised flag left by an earlier test, so initialise takes its
        // full path again.
        SdkContext.getInstance().setInitialised(false);
        IFidoSdk sdk = FidoSdkFactory.getFidoSdk(app);
        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.supportNativeAuthenticators", "EMBEDDED_AND_NATIVE");
        // The short time-server timeout keeps initialise from waiting long on the time lookup.
        config.putLong("com.qualevik.sdk.ntp.timeout", 200L);
        // -1 means no callback has arrived yet. Success writes 0 and failure writes its error
        // code, so await stops on either outcome.
        final int[] result = {-1};
        sdk.initialise(config, null, new IUafInitialiseCallback() {
            @Override
            public void onUafInitialiseComplete() {
                result[0] = 0;
            }

            @Override
            public void onUafInitialiseFailed(int code, String message) {
                result[0] = code;
            }
        });
        await(() -> result[0] != -1);
        // A failure leaves its error code in the array, and that code appears in the assertion
        // message.
        assertTrue("initialise failed: " + result[0], result[0] == 0);
        // Must follow a successful initialise, because it rebuilds the authenticator registries
        // from the bundle that initialise stored.
        SdkBehindLicence.registerEmbeddedAuthenticators();
        return sdk;
    }

    /** A deregistration callback that records 0 on completion, else the error code. */
    static IUafDeregistrationCallback recording(final int[] done) {
        // The caller owns done and polls done[0]. Completion writes 0 and failure writes the error
        // code, so a caller that seeds another value can tell when either has happened.
        return new IUafDeregistrationCallback() {
            @Override
            public void onUafDeregistrationComplete() {
                done[0] = 0;
            }

            @Override
            public void onUafDeregistrationFailed(int code, String message) {
                done[0] = code;
            }
        };
    }

    static String get(StubServer server, String path) throws Exception {
        return call(server, "GET", path, null);
    }

    static String post(StubServer server, String path, String body) throws Exception {
        return call(server, "POST", path, body);
    }

    private static String call(StubServer server, String method, String path, String body) throws Exception {
        // Each call opens its own connection; nothing is reused between requests.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // Only post passes a body. For get, doOutput stays off, which keeps the request a GET
        // instead of turning it into a POST.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, so a failing server response fails the
        // calling test instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
