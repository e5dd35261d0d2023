package com.telletro.boc;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

/** A test with the stand-in server and a host screen that starts the part's screens. */
abstract class TokenTestBase {
    StubServer server;
    Activity host;

    @Before
    public void start() throws Exception {
        server = TokenTestSupport.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        device();
        TokenTestSupport.initialiseBehindLicence();
    }

    /** The device as the test needs it before the SDK starts. */
    void device() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    ShadowActivity runStarted() throws Exception {
        return TokenTestSupport.runStarted(host);
    }
}
