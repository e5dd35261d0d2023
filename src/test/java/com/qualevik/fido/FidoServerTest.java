package com.qualevik.fido;

import com.qualevik.fido.client.sdk.core.IFidoSdk;

import org.junit.After;
import org.junit.Before;

import server.StubServer;

/** Each test starts with the stand-in server running and the SDK initialised. */
abstract class FidoServerTest {
    static final String PASSCODE_AAID = "D409#0302";
    StubServer server;
    IFidoSdk sdk;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        sdk = FidoTestSupport.initialisedSdk();
    }

    @After
    public void stop() {
        server.stop();
    }
}
