/*
 * Brings up the authenticator SDK inside Robolectric and observes what it does. start() has to run
 * before the other helpers: it installs AndroidKeyStoreStandIn, clears the static singletons a
 * previous test left behind, then blocks until AuthenticatorManager.init reports back. newKeyPair,
 * waitFor and showCapture then work on that SDK's key store, main looper and started activities.
 * Events is the listener tests hand to an authenticator so assertions on the test thread can read
 * its callbacks. lastCapture is shared static state holding the screen showCapture built last.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorManager;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.AuthBroadcastManager;
import com.qualevik.sdk.biometric.base.BiometricAuthenticatorFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import qualevik.keystore.AndroidKeyStoreStandIn;

/** Starts the authenticator SDK as the FIDO layer does, with the key store stand-in registered. */
final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Returns the Robolectric Application only after init has succeeded. A failure callback is
     * rethrown as an AssertionError carrying its cause, and the test fails if neither callback
     * arrives within 60 seconds.
     */
    static Application start() throws Exception {
        // Installed before init so that any AndroidKeyStore lookup the SDK makes while starting
        // resolves to AndroidKeyStoreStandIn.
        AndroidKeyStoreStandIn.install();
        // Process-wide caches from an earlier test hold that test's Application.
        ReflectionHelpers.setStaticField(StorageUtils.class, "storage", null);
        ReflectionHelpers.setStaticField(BiometricAuthenticatorFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(AuthBroadcastManager.class, "instance", null);
        // These fields are reached by name through reflection, so renaming one in its class breaks
        // this line only when it runs, not when it compiles.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Settings handed to init: the ntp.server key is set to the loopback address and
        // ntp.timeout to 200 as a long, so init is not pointed at any outside host.
        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.ntp.server", "127.0.0.1");
        config.putLong("com.qualevik.sdk.ntp.timeout", 200L);
        // The latch and the one-element array let the callback, which may fire on another thread,
        // pass its outcome back here. Both callbacks count down, so await returns on success and
        // on failure alike.
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        AuthenticatorManager.getInstance().init(app, config, null, new AuthenticatorManager.InitCallback() {
            @Override
            public void onSuccess() {
                done.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                error[0] = t;
                done.countDown();
            }
        });
        // await returns false after 60 seconds with no callback, which fails this assertion; a
        // recorded failure is rethrown below.
        assertTrue("SDK init timed out", done.await(60, TimeUnit.SECONDS));
        if (error[0] != null) {
            throw new AssertionError("SDK init failed", error[0]);
        }
        return app;
    }

    /** A new EC key pair in the key store stand-in; returns the store holding it. */
    static KeyStore newKeyPair(String alias) throws Exception {
        // Needs start() or AndroidKeyStoreStandIn.install() first so that the "AndroidKeyStore"
        // provider name resolves. The spec allows signing only.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build());
        generator.generateKeyPair();
        // Loading with a null parameter opens the AndroidKeyStore, and the store returned already
        // lists the new alias.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times. Each round advances the main looper's clock by 100 ms, running
        // due tasks, then checks the condition, then sleeps 20 ms of real time so background
        // threads can progress. That allows 60 s of looper time and at least 12 s of wall time
        // before the test fails.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting");
    }

    /**
     * The activity showCapture built most recently, kept static so a test can reach it later.
     * start() does not reset it, so it can still point at an earlier test's screen.
     */
    static CaptureActivity lastCapture;

    /** The capture screen the authenticator asked for, created and shown. */
    static CaptureActivity showCapture(Application app) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity; null means nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no capture screen started", intent != null);
        // setup() takes the activity through create, start and resume, and the idle afterwards
        // runs the work posted while it did so.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        lastCapture = activity;
        return activity;
    }

    /** Records what an authenticator reports. */
    static class Events implements Authenticator.AuthenticatorListener {
        /**
         * The fields are volatile because the SDK may call back on a worker thread while waitFor
         * reads them on the test thread. error starts at -1 so a test can tell "no error yet"
         * apart from any code reported.
         */
        volatile String message;
        volatile String[] keys;
        volatile Bundle result;
        volatile int error = -1;
        /**
         * Counts onResult calls; result itself keeps only the latest bundle.
         */
        volatile int results;

        @Override
        public void onResult(Authenticator authenticator, Bundle result) {
            this.result = result;
            results++;
        }

        /**
         * Only the code is kept; the message argument is dropped.
         */
        @Override
        public void onError(Authenticator authenticator, int errorCode, String message) {
            this.error = errorCode;
        }

        @Override
        public void onMessage(Authenticator authenticator, String message) {
            this.message = message;
        }

        @Override
        public void onKeys(Authenticator authenticator, String[] keyAliases) {
            this.keys = keyAliases;
        }
    }
}
